/*
 * Robolectric tests of Facebook and Google sign-in on AuthenticateActivity. A click on a provider
 * button is expected to start that provider's sign-in for result; the test answers with
 * receiveResult, carrying the account as extras, then checks UserPreferences and the start of
 * MainActivity. Covered are a Facebook user the backend knows and a first Google sign-in that
 * registers an account. Also covered are cancelled, refused and unregistrable sign-ins, which must
 * leave the login screen as it was.
 */
package com.sollelia.features.login

import android.Manifest.permission.GET_ACCOUNTS
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.sollelia.AppTest
import com.sollelia.R
import com.sollelia.core.UserPreferences
import com.sollelia.features.login.impl.AuthenticateActivity
import com.sollelia.features.main.impl.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

class SocialSignInTest : AppTest() {

    private fun launch() = Robolectric.buildActivity(AuthenticateActivity::class.java).setup().get()

    /** Clicks a login button and returns the provider's sign-in screen the app started for result. */
    private fun clickProvider(activity: AuthenticateActivity, button: Int, action: String, requestCode: Int): Intent {
        activity.findViewById<View>(button).click()
        // The intent and request code returned here are what receiveResult needs to route the
        // answer back to this same request.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).nextStartedActivity // the same start, consumed so later checks see only new ones
        assertEquals(action, started.intent.action)
        assertEquals(requestCode, started.requestCode)
        return started.intent
    }

    /**
     * Granted on the application shadow, so the activity's permission check passes and the Google
     * flow starts without asking.
     */
    private fun grantGetAccounts() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(GET_ACCOUNTS)

    @Test
    fun facebookSignInOfAKnownUserOpensTheEventsScreen() {
        // OkHttp's log: this app is not a debuggable build, so no body with a token goes there.
        val logged = mutableListOf<String>()
        // Collects every message written to the okhttp3.OkHttpClient logger while the test runs.
        val log = object : Handler() {
            override fun publish(record: LogRecord) { logged += record.message }
            override fun flush() {}
            override fun close() {}
        }
        val okHttpLog = Logger.getLogger("okhttp3.OkHttpClient").apply { addHandler(log) }
        val activity = launch()
        val login = clickProvider(activity, R.id.buttonFacebookLogin, LoginManager.ACTION_LOGIN, LoginManager.REQUEST_CODE_LOGIN)
        // The account travels as result extras keyed by LoginManager's constants.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, Intent()
            .putExtra(LoginManager.EXTRA_USER_ID, "fb-2001")
            .putExtra(LoginManager.EXTRA_TOKEN, "fb-token-2001")
            .putExtra(LoginManager.EXTRA_FIRST_NAME, "Boris")
            .putExtra(LoginManager.EXTRA_LAST_NAME, "Organizer")
            .putExtra(LoginManager.EXTRA_EMAIL, "boris@acmehub.example")
            .putExtra(LoginManager.EXTRA_PICTURE_URL, "https://fb.example/boris.jpg"))

        assertEquals(MainActivity::class.java.name, nextStarted(activity).component!!.className)
        assertEquals("fb-2001", UserPreferences.facebookId)
        assertEquals("fb-token-2001", UserPreferences.facebookAccessToken)
        assertEquals("Boris", UserPreferences.userFirstName)
        assertEquals("https://fb.example/boris.jpg", UserPreferences.userAvatarUrl)
        // This Facebook account belongs to user 102, so the id and token come from the backend's
        // answer, not from the extras.
        assertEquals("102", UserPreferences.userId)
        assertEquals("tok102staffborissocial", UserPreferences.token)
        // Removed before the check because the logger is static and outlives the test. No
        // collected line may contain the backend token.
        okHttpLog.removeHandler(log)
        assertEquals(listOf<String>(), logged.filter { "tok102staffborissocial" in it })
    }

    @Test
    fun firstGoogleSignInRegistersTheAccountAndOpensTheEventsScreen() {
        grantGetAccounts()
        val activity = launch()
        // Google sign-in is expected under request code 3.
        val signIn = clickProvider(activity, R.id.buttonGPlus, GoogleSignIn.ACTION_SIGN_IN, 3)
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, Intent()
            .putExtra(GoogleSignIn.EXTRA_ID, "g-new-ta-1")
            .putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "g-token-ta-1")
            .putExtra(GoogleSignIn.EXTRA_EMAIL, "ta.google@mail.example")
            .putExtra(GoogleSignIn.EXTRA_GIVEN_NAME, " ")
            .putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Tanya")
            .putExtra(GoogleSignIn.EXTRA_FAMILY_NAME, "Aleeva"))

        // g-new-ta-1 is unknown to the backend: user-auth answers 404, user-reg makes the account.
        assertEquals(MainActivity::class.java.name, nextStarted(activity).component!!.className)
        assertEquals("g-new-ta-1", UserPreferences.googleSignInUserId)
        assertEquals("Tanya", UserPreferences.userFirstName) // blank given name: the display name
        assertEquals("ta.google@mail.example", UserPreferences.email)
        // The newly registered id must be numeric and above 102.
        assertTrue(UserPreferences.userId!!.toInt() > 102)
        assertNotNull(UserPreferences.token)
    }

    @Test
    fun cancelledOrRefusedSignInsLeaveTheLoginScreen() {
        val activity = launch()
        val login = clickProvider(activity, R.id.buttonFacebookLogin, LoginManager.ACTION_LOGIN, LoginManager.REQUEST_CODE_LOGIN)
        // A cancelled Facebook result with null data must store nothing, start nothing and leave
        // the button shown.
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null)
        idle()
        assertNull(UserPreferences.facebookId)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.buttonFacebookLogin).visibility)

        activity.findViewById<View>(R.id.buttonGPlus).click()
        // Without GET_ACCOUNTS, the click must request only that permission. generateSequence
        // stops at the first null, so it drains every recorded start and confirms that no Google
        // sign-in was among them.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(GET_ACCOUNTS), asked.requestedPermissions.toList())
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }.none { it.action == GoogleSignIn.ACTION_SIGN_IN })
        // The denial goes straight into the activity's callback under the request code it asked
        // with. The toast checked next is a literal.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("No Google account access", latestToast())

        grantGetAccounts()
        val signIn = clickProvider(activity, R.id.buttonGPlus, GoogleSignIn.ACTION_SIGN_IN, 3)
        // A cancelled Google result with an empty intent must give the literal toast and store no
        // Google id.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, Intent())
        idle()
        assertEquals("google sign in empty", latestToast())
        assertNull(UserPreferences.googleSignInUserId)
        assertNull(shadowOf(activity).nextStartedActivity)

        // A new account without a family name can't be registered: the backend's 404 is the answer.
        val noFamilyName = clickProvider(activity, R.id.buttonGPlus, GoogleSignIn.ACTION_SIGN_IN, 3)
        shadowOf(activity).receiveResult(noFamilyName, Activity.RESULT_OK, Intent()
            .putExtra(GoogleSignIn.EXTRA_ID, "g-new-no-family-name")
            .putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "g-token-no-family-name")
            .putExtra(GoogleSignIn.EXTRA_EMAIL, "ann@mail.example")
            .putExtra(GoogleSignIn.EXTRA_GIVEN_NAME, "Ann"))
        // The refusal arrives from the network, so it is awaited. It must also dismiss the
        // progress dialog and store no Google id.
        waitUntil("the refusal") { latestToast() == activity.getString(R.string.no_event_account_error) }
        assertFalse((ShadowDialog.getLatestDialog() as ProgressDialog).isShowing)
        assertNull(UserPreferences.googleSignInUserId)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
