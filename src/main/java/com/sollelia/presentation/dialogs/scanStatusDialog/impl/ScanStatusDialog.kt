/*
 * Dialog fragment that shows the progress and result of one scan. The host delivers a result
 * through handleScanSuccess or handleScanError, which only forward it to the presenter. The
 * presenter then calls back into this class to set the loading, success or error state, the texts
 * and the profile. The action button and cancel are also forwarded to the presenter, which answers
 * the parent fragment given to it in onAttach. Every setter finds its views through requireView,
 * so it works only while the dialog's view exists; requireView throws IllegalStateException
 * outside that window.
 */
package com.sollelia.presentation.dialogs.scanStatusDialog.impl

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.sollelia.R
import com.sollelia.data.repository.scan.ScanRepository
import com.sollelia.presentation.base.BaseDialog
import com.sollelia.presentation.dialogs.scanStatusDialog.ScanStatusContract
import com.sollelia.presentation.dialogs.scanStatusDialog.ScanStatusContract.PresenterContract
import com.sollelia.presentation.dialogs.scanStatusDialog.ScanStatusContract.ViewContract
import com.sollelia.presentation.dialogs.scanStatusDialog.enums.ScanStatusError
import com.sollelia.utils.PicassoCircleTransform
import com.squareup.picasso.Picasso

import org.koin.android.ext.android.inject

class ScanStatusDialog
    : BaseDialog<PresenterContract>(), ViewContract {

    companion object {
        fun newInstance(): ScanStatusDialog = ScanStatusDialog()
    }

    // Resolved lazily by Koin on first access, so the same instance serves initPresenter, onAttach
    // and every click.
    override val presenter: PresenterContract by inject()

    override fun initPresenter() {
        presenter.view = this
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws if there is no parent fragment or if it does not implement
        // ScanStatusParent. The dialog therefore has to be shown through the child fragment
        // manager of a fragment that implements it.
        presenter.init(parentFragment as ScanStatusContract.ScanStatusParent)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Touches outside the dialog no longer close it. Closing then goes through the action
        // button or a cancel, and both of these notify the parent.
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_scan_status, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initViews()
        super.onViewCreated(view, savedInstanceState)
    }

    private fun initViews() {
        requireView().findViewById<Button>(R.id.buttonAction).setOnClickListener { presenter.onActionClicked() }
    }

    override fun onCancel(dialog: DialogInterface) {
        // A cancel reports onStatusClosed through the presenter. requestClose is not needed here
        // because the cancel is already closing the dialog.
        presenter.onCancel()
        super.onCancel(dialog)
    }

    // Resets to the neutral state, both at the start and after a re-search. It must hide the
    // sub-header and profile that an earlier error may have shown. INVISIBLE keeps the button's
    // space in the layout, while GONE removes it.
    override fun setLoading() {
        requireView().findViewById<TextView>(R.id.header).setTextColor(ContextCompat.getColor(context!!, R.color.black))
        setHeaderText(R.string.scan_loading)
        requireView().findViewById<TextView>(R.id.subHeader).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.profileLayout).visibility = View.GONE
        requireView().findViewById<Button>(R.id.buttonAction).visibility = View.INVISIBLE
    }

    // Only switches visibility and colours. The header and button texts come from separate setter
    // calls made by the presenter.
    override fun onSuccess() {
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        requireView().findViewById<Button>(R.id.buttonAction).visibility = View.VISIBLE

        requireView().findViewById<TextView>(R.id.header).setTextColor(ContextCompat.getColor(context!!, R.color.scanSuccessTextColor))

        requireView().findViewById<Button>(R.id.buttonAction).setBackgroundColor(ContextCompat.getColor(context!!, R.color.scanSuccessButtonColor))
    }

    override fun onError() {
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        requireView().findViewById<Button>(R.id.buttonAction).visibility = View.VISIBLE

        requireView().findViewById<TextView>(R.id.header).setTextColor(ContextCompat.getColor(context!!, R.color.scanFailTextColor))

        requireView().findViewById<Button>(R.id.buttonAction).setBackgroundColor(ContextCompat.getColor(context!!, R.color.scanFailButtonColor))
    }

    // The profile block stays visible until setLoading hides it again. Picasso loads the avatar
    // asynchronously through PicassoCircleTransform into profileAvatar.
    override fun setProfile(name: String, image: String?, city: String, ticketType: String) {
        requireView().findViewById<LinearLayout>(R.id.profileLayout).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.profileName).text = name
        requireView().findViewById<TextView>(R.id.profileCity).text = city
        requireView().findViewById<TextView>(R.id.ticket).text = ticketType
        Picasso.get()
                .load(image)
                .transform(PicassoCircleTransform())
                .into(requireView().findViewById<ImageView>(R.id.profileAvatar))
    }

    override fun setHeaderText(messageRes: Int) {
        requireView().findViewById<TextView>(R.id.header).setText(messageRes)
    }

    // Setting text also reveals the sub-header, and only setLoading hides it again.
    override fun setSubHeaderText(messageRes: Int) {
        requireView().findViewById<TextView>(R.id.subHeader).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.subHeader).setText(messageRes)
    }

    override fun setActionButtonText(messageRes: Int) {
        requireView().findViewById<Button>(R.id.buttonAction).setText(messageRes)
    }

    // dismiss does not trigger onCancel. The presenter therefore tells the parent itself before
    // calling this, so the parent hears of the closure only once.
    override fun requestClose() {
        this.dismiss()
    }

    // Entry point for the host. The result goes straight to the presenter, and the presenter
    // decides the view state.
    override fun handleScanSuccess(user: ScanRepository.IScanUserModel) {
        presenter.onScanSuccess(user)
    }

    override fun handleScanError(error: ScanStatusError, user: ScanRepository.IScanUserModel?) {
        presenter.onScanError(error, user)
    }
}
