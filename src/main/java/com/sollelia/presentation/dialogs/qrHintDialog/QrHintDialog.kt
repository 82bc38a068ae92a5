/*
 * Shows the qr_hint_info_dialog layout as a dialog fragment and dismisses it from btnOk.
 * newInstance needs no arguments because the fragment keeps no state.
 */
package com.sollelia.presentation.dialogs.qrHintDialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.sollelia.R

/**
 * Tells how to scan a visitor's badge; OK closes it.
 */
class QrHintDialog : DialogFragment() {

    companion object {
        fun newInstance() = QrHintDialog()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.qr_hint_info_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Looked up only once the view exists. Without a Button with id btnOk in the layout, this
        // line throws.
        view.findViewById<Button>(R.id.btnOk).setOnClickListener { dismiss() }
    }
}
