// Stand-in for Google Sign-In (play-services-auth): options, client, account, and the contract
// with the provider's sign-in screen, answered as an activity result by whoever plays it.
// Request: client.signInIntent = Intent(ACTION_SIGN_IN).
// Answer: data with EXTRA_ID (required), EXTRA_ID_TOKEN, EXTRA_EMAIL, EXTRA_GIVEN_NAME,
// EXTRA_FAMILY_NAME, EXTRA_DISPLAY_NAME, EXTRA_PHOTO_URL; no data or no EXTRA_ID fails with
// SIGN_IN_CANCELLED; EXTRA_STATUS_CODE (an int) fails with that code.
// The last signed-in account stays in memory until signOut().
// Written for this project; not the library's code.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInOptions private constructor() {
    class Builder(base: GoogleSignInOptions) {
        fun requestIdToken(serverClientId: String) = this
        fun requestEmail() = this
        fun build() = GoogleSignInOptions()
    }

    companion object {
        @JvmField val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}

class GoogleSignInAccount(
    val id: String?, val idToken: String?, val email: String?, val givenName: String?,
    val familyName: String?, val displayName: String?, val photoUrl: Uri?
)

class GoogleSignInClient internal constructor() {
    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_SIGN_IN)

    fun signOut(): Task<Void> {
        GoogleSignIn.lastAccount = null
        return Tasks.forResult(null)
    }
}

object GoogleSignIn {
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.stub.SIGN_IN"
    const val EXTRA_ID = "com.google.android.gms.auth.stub.ID"
    const val EXTRA_ID_TOKEN = "com.google.android.gms.auth.stub.ID_TOKEN"
    const val EXTRA_EMAIL = "com.google.android.gms.auth.stub.EMAIL"
    const val EXTRA_GIVEN_NAME = "com.google.android.gms.auth.stub.GIVEN_NAME"
    const val EXTRA_FAMILY_NAME = "com.google.android.gms.auth.stub.FAMILY_NAME"
    const val EXTRA_DISPLAY_NAME = "com.google.android.gms.auth.stub.DISPLAY_NAME"
    const val EXTRA_PHOTO_URL = "com.google.android.gms.auth.stub.PHOTO_URL"
    const val EXTRA_STATUS_CODE = "com.google.android.gms.auth.stub.STATUS_CODE"
    const val SIGN_IN_CANCELLED = 12501

    @Volatile internal var lastAccount: GoogleSignInAccount? = null

    @JvmStatic fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient()

    @JvmStatic fun getLastSignedInAccount(context: Context): GoogleSignInAccount? = lastAccount

    @JvmStatic fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        if (data != null && data.hasExtra(EXTRA_STATUS_CODE)) {
            return Tasks.forException(ApiException(Status(data.getIntExtra(EXTRA_STATUS_CODE, 0))))
        }
        val id = data?.getStringExtra(EXTRA_ID) ?: return Tasks.forException(ApiException(Status(SIGN_IN_CANCELLED)))
        val account = GoogleSignInAccount(id, data.getStringExtra(EXTRA_ID_TOKEN), data.getStringExtra(EXTRA_EMAIL),
            data.getStringExtra(EXTRA_GIVEN_NAME), data.getStringExtra(EXTRA_FAMILY_NAME),
            data.getStringExtra(EXTRA_DISPLAY_NAME), data.getStringExtra(EXTRA_PHOTO_URL)?.let(Uri::parse))
        lastAccount = account
        return Tasks.forResult(account)
    }
}
