// Stand-in for Google Sign-In (play-services-auth): options, client, account, and the contract
// with the provider's sign-in screen, answered as an activity result by whoever plays it.
// Request: client.signInIntent = Intent(ACTION_SIGN_IN) with EXTRA_SERVER_CLIENT_ID, EXTRA_REQUEST_EMAIL.
// Answer: data with EXTRA_ID (required), EXTRA_ID_TOKEN, EXTRA_EMAIL, EXTRA_GIVEN_NAME,
// EXTRA_FAMILY_NAME, EXTRA_DISPLAY_NAME, EXTRA_PHOTO_URL; no data or no EXTRA_ID fails with
// SIGN_IN_CANCELLED; EXTRA_STATUS_CODE (an int) fails with that code.
// The last signed-in account stays in the application's SharedPreferences until signOut().
// Written for this project; not the library's code.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInOptions private constructor(internal val serverClientId: String?, internal val email: Boolean) {
    class Builder(base: GoogleSignInOptions) {
        private var serverClientId = base.serverClientId
        private var email = base.email
        fun requestIdToken(serverClientId: String) = apply { this.serverClientId = serverClientId }
        fun requestEmail() = apply { email = true }
        fun build() = GoogleSignInOptions(serverClientId, email)
    }

    companion object {
        @JvmField val DEFAULT_SIGN_IN = GoogleSignInOptions(null, false)
    }
}

class GoogleSignInAccount(
    val id: String?, val idToken: String?, val email: String?, val givenName: String?,
    val familyName: String?, val displayName: String?, val photoUrl: Uri?
)

class GoogleSignInClient internal constructor(private val context: Context, private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_SIGN_IN)
            .putExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID, options.serverClientId)
            .putExtra(GoogleSignIn.EXTRA_REQUEST_EMAIL, options.email)

    fun signOut(): Task<Void> {
        GoogleSignIn.prefs(context).edit().clear().apply()
        return Tasks.forResult(null)
    }
}

object GoogleSignIn {
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.stub.SIGN_IN"
    const val EXTRA_SERVER_CLIENT_ID = "com.google.android.gms.auth.stub.SERVER_CLIENT_ID"
    const val EXTRA_REQUEST_EMAIL = "com.google.android.gms.auth.stub.REQUEST_EMAIL"
    const val EXTRA_ID = "com.google.android.gms.auth.stub.ID"
    const val EXTRA_ID_TOKEN = "com.google.android.gms.auth.stub.ID_TOKEN"
    const val EXTRA_EMAIL = "com.google.android.gms.auth.stub.EMAIL"
    const val EXTRA_GIVEN_NAME = "com.google.android.gms.auth.stub.GIVEN_NAME"
    const val EXTRA_FAMILY_NAME = "com.google.android.gms.auth.stub.FAMILY_NAME"
    const val EXTRA_DISPLAY_NAME = "com.google.android.gms.auth.stub.DISPLAY_NAME"
    const val EXTRA_PHOTO_URL = "com.google.android.gms.auth.stub.PHOTO_URL"
    const val EXTRA_STATUS_CODE = "com.google.android.gms.auth.stub.STATUS_CODE"
    const val SIGN_IN_CANCELLED = 12501
    private val KEYS = listOf(EXTRA_ID, EXTRA_ID_TOKEN, EXTRA_EMAIL, EXTRA_GIVEN_NAME, EXTRA_FAMILY_NAME, EXTRA_DISPLAY_NAME, EXTRA_PHOTO_URL)

    /** The application last seen; a sign-in from an intent is remembered there. */
    @Volatile private var app: Context? = null

    @JvmStatic fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(remember(context), options)

    @JvmStatic fun getLastSignedInAccount(context: Context): GoogleSignInAccount? =
        prefs(remember(context)).let { p -> account(KEYS.map { p.getString(it, null) }) }

    @JvmStatic fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        if (data != null && data.hasExtra(EXTRA_STATUS_CODE)) {
            return Tasks.forException(ApiException(Status(data.getIntExtra(EXTRA_STATUS_CODE, 0))))
        }
        val values = KEYS.map { data?.getStringExtra(it) }
        val account = account(values) ?: return Tasks.forException(ApiException(Status(SIGN_IN_CANCELLED)))
        app?.let { c ->
            val editor = prefs(c).edit()
            KEYS.forEachIndexed { i, key -> editor.putString(key, values[i]) }
            editor.apply()
        }
        return Tasks.forResult(account)
    }

    internal fun prefs(context: Context) = context.getSharedPreferences("stub_google_sign_in", Context.MODE_PRIVATE)

    private fun remember(context: Context) = (context.applicationContext ?: context).also { app = it }

    private fun account(v: List<String?>) =
        if (v[0] == null) null else GoogleSignInAccount(v[0], v[1], v[2], v[3], v[4], v[5], v[6]?.let(Uri::parse))
}
