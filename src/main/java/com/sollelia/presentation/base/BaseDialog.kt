/*
 * Base for the app's dialog fragments that ties a presenter built by the subclass to the dialog's
 * view lifecycle, widens the dialog window on resume and gives default IBaseView behaviour. The
 * subclass sets up its presenter in initPresenter, which runs before onStart is called on it, and
 * onStop follows in onDestroyView. The error and toast helpers need an attached context and ignore
 * null or blank text.
 */
package com.sollelia.presentation.base

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.sollelia.R
import com.sollelia.common.ActionBarMode

abstract class BaseDialog<T : IBasePresenter<*>> : DialogFragment(), IBaseView {

    abstract val presenter: T

    abstract fun initPresenter()

    override fun onResume() {
        super.onResume()
        val window = dialog?.window
        // Stretch the dialog to the full width, height wraps its content
        if (window != null) {
            val attributes = window.attributes
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes = attributes
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initPresenter()
        super.onViewCreated(view, savedInstanceState)
        presenter.onStart()
    }

    override fun onDestroyView() {
        // Pairs with onStart in onViewCreated, so the presenter starts and stops once per view,
        // not once per fragment.
        presenter.onStop()
        super.onDestroyView()
    }

    override fun showError(errorMessage: String?) {
        if (errorMessage.isNullOrBlank()) {
            return
        }
        // context is force-unwrapped here and in the toasts, so these helpers may only run while
        // the fragment is attached.
        AlertDialog.Builder(context!!)
            .setTitle(R.string.error)
            .setMessage(errorMessage)
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    override fun showLoading() {
    }

    override fun hideLoading() {
    }

    override fun showToast(message: String?) {
        if (message.isNullOrBlank()) {
            return
        }
        Toast.makeText(context!!, message, Toast.LENGTH_SHORT).show()
    }

    override fun showToast(resID: Int) {
        // getString also needs an attached fragment, and the resolved text then goes through the
        // blank check of the String overload.
        showToast(getString(resID))
    }

    override fun showLongToast(message: String?) {
        if (message.isNullOrBlank()) {
            return
        }
        Toast.makeText(context!!, message, Toast.LENGTH_LONG).show()
    }

    override fun showLongToast(resID: Int) {
        showLongToast(getString(resID))
    }

    override fun hideKeyboard() {

    }

    override fun showKeyboard(v: View) {

    }

    override fun changeTitleToolbar(title: String) {

    }

    override fun changeToolbarMode(mode: ActionBarMode) {
    }

}
