// Stand-in for the Facebook Android SDK (com.facebook.login): login state and the contract with
// the provider's sign-in screen, answered as an activity result by whoever plays it.
// Request: Intent(ACTION_LOGIN) with EXTRA_PERMISSIONS, started for REQUEST_CODE_LOGIN.
// Answer: RESULT_OK with EXTRA_USER_ID and EXTRA_TOKEN (optional: EXTRA_FIRST_NAME, EXTRA_LAST_NAME,
// EXTRA_EMAIL, EXTRA_PICTURE_URL); RESULT_CANCELED; or EXTRA_ERROR (a message) with any code.
// Written for this project; not the SDK's code.
package com.facebook.login

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import org.json.JSONObject

class LoginResult(val accessToken: AccessToken)

class LoginManager private constructor() {
    /** Forgets the current token (process-wide login state). */
    fun logOut() = AccessToken.setCurrentAccessToken(null)

    fun loginIntent(permissions: List<String>): Intent =
        Intent(ACTION_LOGIN).putStringArrayListExtra(EXTRA_PERMISSIONS, ArrayList(permissions))

    fun onLoginResult(resultCode: Int, data: Intent?, callback: FacebookCallback<LoginResult>) {
        val error = data?.getStringExtra(EXTRA_ERROR)
        val userId = data?.getStringExtra(EXTRA_USER_ID)
        val token = data?.getStringExtra(EXTRA_TOKEN)
        when {
            error != null -> callback.onError(FacebookException(error))
            resultCode != Activity.RESULT_OK -> callback.onCancel()
            data == null || userId == null || token == null -> callback.onError(FacebookException("login result has no user id or token"))
            else -> {
                val user = JSONObject() // put(name, null) leaves the name out
                    .put("first_name", data.getStringExtra(EXTRA_FIRST_NAME))
                    .put("last_name", data.getStringExtra(EXTRA_LAST_NAME))
                    .put("email", data.getStringExtra(EXTRA_EMAIL))
                data.getStringExtra(EXTRA_PICTURE_URL)?.let {
                    user.put("picture", JSONObject().put("data", JSONObject().put("url", it)))
                }
                val accessToken = AccessToken(token, userId, user)
                AccessToken.setCurrentAccessToken(accessToken)
                callback.onSuccess(LoginResult(accessToken))
            }
        }
    }

    companion object {
        const val ACTION_LOGIN = "com.facebook.stub.LOGIN"
        const val REQUEST_CODE_LOGIN = 0xFB01
        const val EXTRA_PERMISSIONS = "com.facebook.stub.PERMISSIONS"
        const val EXTRA_USER_ID = "com.facebook.stub.USER_ID"
        const val EXTRA_TOKEN = "com.facebook.stub.TOKEN"
        const val EXTRA_FIRST_NAME = "com.facebook.stub.FIRST_NAME"
        const val EXTRA_LAST_NAME = "com.facebook.stub.LAST_NAME"
        const val EXTRA_EMAIL = "com.facebook.stub.EMAIL"
        const val EXTRA_PICTURE_URL = "com.facebook.stub.PICTURE_URL"
        const val EXTRA_ERROR = "com.facebook.stub.ERROR"
        private val instance = LoginManager()
        @JvmStatic fun getInstance() = instance
    }
}
