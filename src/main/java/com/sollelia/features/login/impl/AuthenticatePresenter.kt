/*
 * Drives social-network sign-in for the login screen. It checks the id and token, signs the
 * request with an md5 key, and passes the repository's Deferred call and a ResponseListener to the
 * inherited handleRequest. The first listener stores userId and token when a non-blank token comes
 * back, then branches on statusCode. A USER_NOT_FOUND status falls back to registration, using the
 * name and e-mail already held in UserPreferences. The view must be assigned before
 * authBySocialNetwork runs, and every failure path shows a toast.
 */
package com.sollelia.features.login.impl

import com.sollelia.R
import com.sollelia.core.UserPreferences
import com.sollelia.data.features.AuthResponse
import com.sollelia.data.features.authenticate.social.AuthSocialNetworkResponse
import com.sollelia.data.net.ResponseListener
import com.sollelia.data.net.common.StatusType
import com.sollelia.features.login.IAuthenticatePresenter
import com.sollelia.features.login.IAuthenticateRepository
import com.sollelia.features.login.IAuthenticateView
import com.sollelia.presentation.base.BasePresenter
import com.sollelia.utils.md5
import ru.terrakok.cicerone.Router

class AuthenticatePresenter(
    router: Router, private val repository: IAuthenticateRepository
) : BasePresenter<IAuthenticateView>(router), IAuthenticatePresenter {

    override fun onStart() {
        TODO("not implemented")
    }

    /**
     * Every handler below reads this, so using the presenter before the view is attached throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var view: IAuthenticateView

    override fun authBySocialNetwork(socialType: Int, userSocialId: String?, socialToken: String?) {
        // Both id and token must be non-null. Otherwise stored preferences are wiped and no
        // request is sent, so the progress dialog is shown only when a request actually follows.
        if (userSocialId != null && socialToken != null)
            view.showProgressDialog()
        else {
            UserPreferences.clearAll()
            view.showToast("Something went wrong, please try again")
            return
        }
        // The key is computed once and is both sent with the login and captured by the listener,
        // so a registration retry carries the same signature.
        val secretKey = getSecretKey(userSocialId, socialType)
        handleRequest(
            repository.authBySocialNetwork(
                socialType, userSocialId,
                secretKey
            ), handleResponse(socialType, userSocialId, socialToken, secretKey)
        )
    }

    // Request signature: md5 of the salt, the social id and the social type
    private fun getSecretKey(userSocialId: String?, socialType: Int) =
        "SECRET_SALT_PLACEHOLDER$userSocialId$socialType".md5()

    /**
     * The listener captures the original arguments so a USER_NOT_FOUND result can replay them into
     * registration without asking the caller again.
     */
    private fun handleResponse(
        socialType: Int,
        userSocialId: String?,
        socialToken: String?,
        secretKey: String?
    ) = object : ResponseListener<AuthResponse<AuthSocialNetworkResponse>> {
        override fun onSuccess(body: AuthResponse<AuthSocialNetworkResponse>) {
            successAuthResponse(body, socialType, userSocialId, socialToken, secretKey)
        }

        override fun onError(error: String) {
            view.hideProgressDialog()
            view.showToast(error)
            UserPreferences.clearAll()
        }
    }

    /**
     * A null payload still goes on to the status check. A payload with a null or blank token stops
     * here and clears preferences. A valid token is saved before the status check, so an OK status
     * reaches openMainScreen with userId and token already stored.
     */
    private fun successAuthResponse(
        body: AuthResponse<AuthSocialNetworkResponse>,
        socialType: Int,
        userSocialId: String?,
        socialToken: String?,
        secretKey: String?
    ) {
        if (body.data == null)
            checkAuthResponse(body, socialType, userSocialId, socialToken, secretKey)
        else {
            val data = body.data!!
            if (data.token.isNullOrBlank()) {
                view.showToast("empty token")
                view.hideProgressDialog()
                UserPreferences.clearAll()
            } else {
                saveUserCredentials(data)
                checkAuthResponse(body, socialType, userSocialId, socialToken, secretKey)
            }
        }
    }

    private fun saveUserCredentials(data: AuthSocialNetworkResponse) {
        // userId is kept as text through toString, while the token is stored as received.
        UserPreferences.userId = data.userId.toString()
        UserPreferences.token = data.token
    }

    private fun checkAuthResponse(
        body: AuthResponse<AuthSocialNetworkResponse>,
        socialType: Int,
        userSocialId: String?,
        socialToken: String?,
        secretKey: String?
    ) {
        // For example, statusCode OK hides the dialog and opens the main screen, USER_NOT_FOUND
        // tries registration, and any other code shows the server's message or the wrong_email
        // string.
        when (body.statusCode) {
            StatusType.OK -> {
                view.hideProgressDialog()
                view.openMainScreen()
            }
            StatusType.USER_NOT_FOUND -> {
                // The non-null assertions on first name, last name and e-mail rely on this check
                // having just passed; the avatar may stay null.
                if (isNotEmptyUserData())
                    regBySocialNetwork(
                        socialType,
                        userSocialId,
                        socialToken,
                        secretKey,
                        UserPreferences.userFirstName!!,
                        UserPreferences.userLastName!!,
                        UserPreferences.userAvatarUrl,
                        UserPreferences.email!!,
                        -1
                    )
                else {
                    // Without a stored name and e-mail the account can't be registered here.
                    view.hideProgressDialog()
                    view.showToast(R.string.no_event_account_error)
                    UserPreferences.clearAll()
                }
            }
            else -> {
                view.hideProgressDialog()
                // The server's error text is used only when it is present and not blank; otherwise
                // the wrong_email resource is shown.
                if (body.error != null && !body.error?.message.isNullOrBlank())
                    view.showToast(body.error?.message!!)
                else
                    view.showToast(R.string.wrong_email)
            }
        }
    }

    /**
     * True only when first name, last name and e-mail are all non-null; blank strings still pass,
     * and the avatar is not checked.
     */
    private fun isNotEmptyUserData() =
        UserPreferences.userFirstName != null && UserPreferences.userLastName != null
                && UserPreferences.email != null

    private fun regBySocialNetwork(
        socialType: Int, userSocialId: String?, socialToken: String?,
        secretKey: String?, firstName: String?, lastName: String?,
        avatar: String?, email: String?, city: Int?
    ) {
        // Registration goes through the parameterless listener, so its success path does not look
        // at statusCode again and never retries.
        handleRequest(
            repository.regBySocialNetwork(
                socialType, userSocialId, socialToken,
                secretKey, firstName, lastName,
                avatar, email, city
            ), handleResponse()
        )
    }

    /**
     * A null payload here shows a toast and hides the dialog but leaves preferences as they are. A
     * blank token clears them, and a valid token is saved before the main screen opens.
     */
    private fun handleResponse() =
        object : ResponseListener<AuthResponse<AuthSocialNetworkResponse>> {
            override fun onSuccess(body: AuthResponse<AuthSocialNetworkResponse>) {
                if (body.data == null) {
                    view.showToast("response reg data empty")
                    view.hideProgressDialog()
                } else {
                    val data = body.data!!
                    if (data.token.isNullOrBlank()) {
                        view.showToast("empty token")
                        view.hideProgressDialog()
                        UserPreferences.clearAll()
                    } else {
                        saveUserCredentials(data)
                        view.hideProgressDialog()
                        view.openMainScreen()
                    }
                }
            }

            override fun onError(error: String) {
                view.showToast(error)
                view.hideProgressDialog()
                UserPreferences.clearAll()
            }
        }
}
