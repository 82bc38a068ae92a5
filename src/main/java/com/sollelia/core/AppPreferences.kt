/*
 * Logs the user out in four steps. It revokes Facebook permissions and ends the SDK session, signs
 * out of Google, wipes the user's SharedPreferences and empties the tickets and events tables. The
 * Facebook step makes a blocking network request, so logOut must run off the main thread.
 * UserPreferences must already be initialised, or clearAll fails on its null prefs.
 */
package com.sollelia.core

import com.sollelia.app.AndroidApplication
import com.sollelia.db.DatabaseHelper
import com.sollelia.utils.Utils
import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

object AppPreferences {

    fun logOut() {
        disconnectFromFacebook()
        clearGoogleAuth()
        UserPreferences.clearAll()
        clearLocalDB()
    }

    private fun disconnectFromFacebook() {
        if (AccessToken.getCurrentAccessToken() == null) {
            return  // already logged out
        }

        // The DELETE on /me/permissions/ revokes the app's grants, and LoginManager clears the
        // local session only inside the callback; executeAndWait blocks until the request and that
        // callback finish.
        GraphRequest(
            AccessToken.getCurrentAccessToken(),
            "/me/permissions/",
            null,
            HttpMethod.DELETE,
            GraphRequest.Callback {
                LoginManager.getInstance().logOut()
            }).executeAndWait()
    }

    private fun clearLocalDB() {
        // If the application instance is null, no table is cleared.
        AndroidApplication.getInstance()?.let { context ->

            Utils.clearTableInDb(context, DatabaseHelper.TICKETS_TABLE)
            Utils.clearTableInDb(context, DatabaseHelper.EVENTS_TABLE)

        }
    }

    private fun clearGoogleAuth() {
        val gso =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()

        // Uses the application context, so getInstance() must be non-null here or this line
        // throws.
        val googleSignInClient = GoogleSignIn.getClient(
            AndroidApplication.getInstance()!!.applicationContext,
            gso
        )
        // signOut returns a Task that is not awaited, so Google sign-out may finish after logOut
        // returns.
        googleSignInClient.signOut()
    }
}
