/*
 * Actions a presenter can ask of its screen: loading state, errors, toasts by text or resource id,
 * keyboard, and toolbar title and mode.
 */
package com.sollelia.presentation.base

import android.view.View
import com.sollelia.common.ActionBarMode

interface IBaseView {

    fun showLoading()
    fun hideLoading()

    fun showError(errorMessage: String?)

    fun showLongToast(message: String?)
    fun showLongToast(resID: Int)

    fun showToast(message: String?)
    fun showToast(resID: Int)

    fun hideKeyboard()
    fun showKeyboard(v: View)

    fun changeTitleToolbar(title: String)

    fun changeToolbarMode(mode: ActionBarMode)
}
