/*
 * View contract the login presenter drives: progress dialog show and hide, and navigation to the
 * main screen.
 */
package com.sollelia.features.login

import com.sollelia.presentation.base.IBaseView

interface IAuthenticateView: IBaseView {
    fun showProgressDialog()
    fun openMainScreen()
    fun hideProgressDialog()
}
