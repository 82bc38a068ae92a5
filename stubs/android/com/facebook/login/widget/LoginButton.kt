// Stand-in for the Facebook Android SDK's login button: a click starts the provider's sign-in
// screen for result (contract in com.facebook.login.LoginManager). Written for this project; not the SDK's code.
package com.facebook.login.widget

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.AttributeSet
import android.widget.Button
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

class LoginButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Button(context, attrs) {
    private var permissions: List<String> = emptyList()

    fun setReadPermissions(permissions: List<String>) { this.permissions = permissions }

    fun registerCallback(callbackManager: CallbackManager?, callback: FacebookCallback<LoginResult>) {
        requireNotNull(callbackManager).registerHandler(LoginManager.REQUEST_CODE_LOGIN) { code, data ->
            LoginManager.getInstance().onLoginResult(code, data, callback)
        }
    }

    override fun performClick(): Boolean {
        super.performClick()
        var c = context
        while (c !is Activity && c is ContextWrapper) c = c.baseContext
        (c as? Activity ?: error("LoginButton is not in an Activity"))
            .startActivityForResult(LoginManager.getInstance().loginIntent(permissions), LoginManager.REQUEST_CODE_LOGIN)
        return true
    }
}
