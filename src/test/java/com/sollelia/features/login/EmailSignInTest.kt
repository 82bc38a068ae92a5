/*
 * Robolectric tests of the e-mail path of AuthenticateActivity against the test backend: signing
 * in, leaving the form, registering, losing the connection, and the messages for wrong input. Each
 * test opens the activity, presses buttonEmail to reach the form, fills EditTexts by id and
 * clicks. Answers arrive on other threads, so results are awaited with nextStarted or waitUntil.
 * The tests then check UserPreferences, toasts and view visibility.
 */
package com.sollelia.features.login

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.sollelia.AppTest
import com.sollelia.R
import com.sollelia.core.UserPreferences
import com.sollelia.features.login.impl.AuthenticateActivity
import com.sollelia.features.main.impl.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class EmailSignInTest : AppTest() {

    private fun openEmailLogin(): AuthenticateActivity {
        // setup() takes the activity through create, start and resume. idle() then runs the main
        // looper so work that the click posted is done before the form is used.
        val activity = Robolectric.buildActivity(AuthenticateActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.buttonEmail).click()
        idle()
        return activity
    }

    private fun AuthenticateActivity.type(id: Int, text: String) =
        findViewById<EditText>(id).setText(text)

    @Test
    fun signInByEmailOpensTheEventsScreen() {
        val activity = openEmailLogin()
        // The social buttons are expected to be hidden while the e-mail form shows.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.buttonFacebookLogin).visibility)
        activity.type(R.id.emailField, STAFF_EMAIL)
        activity.type(R.id.passwordField, STAFF_PASSWORD)
        activity.findViewById<View>(R.id.loginButton).click()

        // nextStarted loops for up to 20 s waiting for the start. The stored values are checked
        // after it, so the activity must save them before it starts MainActivity.
        val next = nextStarted(activity)
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals(STAFF_ID, UserPreferences.userId)
        assertEquals(STAFF_TOKEN, UserPreferences.token)
        assertEquals("Alice", UserPreferences.userFirstName)
        assertEquals(STAFF_EMAIL, UserPreferences.email)
    }

    @Test
    fun backFromTheEmailFormBringsBackTheSocialButtonsAndTheAgreementsLinkOpensThePage() {
        val activity = openEmailLogin()
        activity.onBackPressed()
        idle()
        // A single idle after back must be enough for the social buttons to return.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.buttonGPlus).visibility)

        val agreements = activity.findViewById<TextView>(R.id.tv_agreements)
        val text = agreements.text as Spanned
        // single() fails unless the agreements text holds exactly one ClickableSpan, and that span
        // must cover exactly the agreements_link_text string.
        val link = text.getSpans(0, text.length, ClickableSpan::class.java).single()
        assertEquals(activity.getString(R.string.agreements_link_text),
            text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString())
        // Calls the span's handler directly, without a touch event; it is expected to start an
        // ACTION_VIEW intent for the agreement page.
        link.onClick(agreements)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://acmehub.example/en/site/agreement", intent.dataString)
    }

    @Test
    fun signUpFillsTheEmailRegistersAndOpensTheEventsScreen() {
        val activity = openEmailLogin()
        activity.type(R.id.emailField, "new.staff@acmehub.example")
        activity.findViewById<View>(R.id.signUpButton).click()
        idle()
        // The last fragment is taken to be the sign-up form that signUpButton added; any fragment
        // added after it would make this find the wrong view.
        val form = activity.supportFragmentManager.fragments.last().requireView()
        // The e-mail typed on the login form is expected to be carried into the sign-up form.
        assertEquals("new.staff@acmehub.example", form.findViewById<EditText>(R.id.emailField).text.toString())
        form.findViewById<EditText>(R.id.firstName).setText("Nina")
        form.findViewById<EditText>(R.id.lastName).setText("Novak")
        form.findViewById<EditText>(R.id.passwordField).setText("pass1234")
        form.findViewById<View>(R.id.acceptChanges).click()

        val next = nextStarted(activity)
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals("Nina", UserPreferences.userFirstName)
        assertEquals("new.staff@acmehub.example", UserPreferences.email)
    }

    @Test
    fun aLoginWithoutAnAnswerSaysSoAndOneLeftBeforeItsAnswerIsDropped() {
        val activity = openEmailLogin()
        activity.type(R.id.emailField, "nobody@acmehub.example")
        activity.type(R.id.passwordField, "whatever")
        // A connection that trusts no certificate reaches no server, as when offline.
        val reachable = HttpsURLConnection.getDefaultSSLSocketFactory()
        val trustNone = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null) }) }
        // The default factory is static and shared by the whole JVM. The finally block restores it
        // even when waitUntil fails, so later tests can connect again.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            SSLContext.getInstance("TLS").apply { init(null, trustNone.trustManagers, null) }.socketFactory)
        try {
            activity.findViewById<View>(R.id.loginButton).click()
            waitUntil("the no-answer toast") { latestToast() == activity.getString(R.string.no_internet_connection) }
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(reachable)
        }

        // With the network back, a login is sent and the form is popped at once. The looper is
        // then run for about 2 s (100 × 20 ms) so the late answer gets delivered. The login
        // buttons must still be visible afterwards, showing that the answer did not move the
        // screen.
        activity.findViewById<View>(R.id.loginButton).click()
        activity.supportFragmentManager.popBackStackImmediate()
        repeat(100) { idle(); Thread.sleep(20) } // the stand-in answers 404 in a few milliseconds
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.buttonEmail).visibility)
    }

    @Test
    fun mistakesGetTheirMessages() {
        val activity = openEmailLogin()
        // An empty form is checked after only one idle, so its message must come on the main
        // thread without waiting for any network answer. The expected text is a literal, not a
        // resource, and must match exactly.
        activity.findViewById<View>(R.id.loginButton).click()
        idle()
        assertEquals("Неверный логин или пароль", latestToast())

        activity.type(R.id.emailField, "nobody@acmehub.example")
        activity.type(R.id.passwordField, "whatever")
        activity.findViewById<View>(R.id.loginButton).click()
        // An unknown e-mail is expected to give the user_not_found_email resource text.
        waitUntil("the unknown-email toast") { latestToast() == activity.getString(R.string.user_not_found_email) }

        activity.type(R.id.emailField, STAFF_EMAIL)
        activity.type(R.id.passwordField, "wrong")
        activity.findViewById<View>(R.id.loginButton).click()
        waitUntil("the wrong-password toast") { latestToast() == "Wrong password" }
        // A refused password must leave no token stored.
        assertNull(UserPreferences.token)

        activity.findViewById<View>(R.id.signUpButton).click()
        idle()
        val form = activity.supportFragmentManager.fragments.last().requireView()
        // Submitting the empty sign-up form must set an error on firstName, and this is checked
        // without idling.
        form.findViewById<View>(R.id.acceptChanges).click()
        assertEquals(activity.getString(R.string.please_enter_empty_fields_),
            form.findViewById<EditText>(R.id.firstName).error.toString())

        // Registering with an e-mail the backend already holds must end in the literal toast
        // awaited below.
        form.findViewById<EditText>(R.id.firstName).setText("Alice")
        form.findViewById<EditText>(R.id.lastName).setText("Manager")
        form.findViewById<EditText>(R.id.emailField).setText(STAFF_EMAIL)
        form.findViewById<EditText>(R.id.passwordField).setText("other")
        form.findViewById<View>(R.id.acceptChanges).click()
        waitUntil("the taken-email toast") { latestToast() == "Такой пользователь уже существует" }
    }
}
