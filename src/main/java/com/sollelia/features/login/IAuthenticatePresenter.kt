/*
 * Presenter contract for the login screen whose one added call starts social-network sign-in.
 */
package com.sollelia.features.login

import com.sollelia.presentation.base.IBasePresenter

interface IAuthenticatePresenter: IBasePresenter<IAuthenticateView> {
    fun authBySocialNetwork(socialType: Int, userSocialId: String?, socialToken: String?)
}
