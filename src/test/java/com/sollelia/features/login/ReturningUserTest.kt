/*
 * Robolectric tests of AuthenticateActivity for a returning user. Credentials already in
 * UserPreferences are expected to sign in again on launch and open MainActivity, with Facebook
 * tried before Google and Google before e-mail. A refused sign-in must give the login buttons
 * back, and one left before its answer must change nothing. An offline start either goes on with
 * events cached in the database or closes.
 */
package com.sollelia.features.login

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.j256.ormlite.android.apptools.OpenHelperManager
import com.sollelia.AppTest
import com.sollelia.R
import com.sollelia.core.UserPreferences
import com.sollelia.db.DatabaseHelper
import com.sollelia.entity.Event
import com.sollelia.features.login.impl.AuthenticateActivity
import com.sollelia.features.main.impl.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

class ReturningUserTest : AppTest() {

    private fun launch() = Robolectric.buildActivity(AuthenticateActivity::class.java).setup().get()

    /** Launches the login screen with the stored credentials and waits for it to open the events screen. */
    private fun launchSignsIn() {
        val activity = launch()
        // The login buttons are expected to be hidden while the stored sign-in runs.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.buttonGPlus).visibility)
        assertEquals(MainActivity::class.java.name, nextStarted(activity).component!!.className)
    }

    @Test
    fun storedCredentialsSignInAgainFacebookFirstThenGoogleThenEmail() {
        signIn(STAFF_ID, STAFF_TOKEN)
        val byEmail = launch()
        assertEquals(View.GONE, byEmail.findViewById<View>(R.id.buttonEmail).visibility)
        // Captured right after launch, before the answer arrives, so this is the dialog that the
        // stored sign-in showed.
        val progress = ShadowDialog.getLatestDialog() as ProgressDialog
        assertEquals(MainActivity::class.java.name, nextStarted(byEmail).component!!.className)
        assertFalse(progress.isShowing) // dismissed before the screen closes, so its window doesn't leak
        assertEquals("Alice", UserPreferences.userFirstName) // profile reloaded

        // Google (user 102) wins over the e-mail credentials of user 101.
        UserPreferences.googleSignInUserId = "g-2002"
        UserPreferences.googleSignInToken = "g-token-2002"
        launchSignsIn()
        // The e-mail credentials of user 101 are still stored, so this launch had both kinds.
        // Ending up as user 102 shows that Google was used.
        assertEquals("102", UserPreferences.userId)
        assertEquals("tok102staffborissocial", UserPreferences.token)

        // Facebook wins over Google: the Google id now stored is unknown, so only Facebook signs in
        // (no e-mail stored, so a wrong pick could not register that id either).
        UserPreferences.googleSignInUserId = "g-unknown-to-the-backend"
        UserPreferences.email = null
        UserPreferences.facebookId = "fb-2001"
        UserPreferences.facebookAccessToken = "fb-token-2001"
        // E-mail credentials of user 101 are stored again, so a switch to user 102 can only come
        // from the stored Facebook account.
        signIn(STAFF_ID, STAFF_TOKEN)
        launchSignsIn()
        assertEquals("102", UserPreferences.userId)
    }

    @Test
    fun aStoredSignInThatFailsGivesTheButtonsBackAndOneLeftBeforeItsAnswerIsDropped() {
        // A token the backend does not accept, so the stored sign-in is refused.
        signIn(STAFF_ID, "expired")
        val refused = launch()
        waitUntil("the login buttons") { refused.findViewById<View>(R.id.buttonEmail).visibility == View.VISIBLE }
        // The refusal must also dismiss the progress dialog shown by the launch.
        assertFalse((ShadowDialog.getLatestDialog() as ProgressDialog).isShowing)
        refused.findViewById<View>(R.id.buttonEmail).click()
        idle()
        assertEquals(View.GONE, refused.findViewById<View>(R.id.buttonGPlus).visibility) // the e-mail form

        // Everything stored is cleared, so only the Facebook pair is left to sign in with.
        UserPreferences.clearAll()
        UserPreferences.facebookId = "fb-2001"
        UserPreferences.facebookAccessToken = "fb-token-2001"
        val left = Robolectric.buildActivity(AuthenticateActivity::class.java).create() // sends the sign-in
        // Destroyed right after create, before any answer can arrive.
        left.destroy()
        repeat(100) { idle(); Thread.sleep(20) } // the stand-in answers in a few milliseconds
        // After about 2 s of looping, the late answer must have stored no token and started
        // nothing from the destroyed activity.
        assertNull(UserPreferences.token)
        assertNull(shadowOf(left.get()).nextStartedActivity)
    }

    @Test
    fun offlineStartGoesOnWithCachedEventsOrCloses() {
        // With the active network and both the Wi-Fi and mobile infos cleared, the app sees no
        // connection of any kind.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).apply {
            setActiveNetworkInfo(null)
            setNetworkInfo(ConnectivityManager.TYPE_WIFI, null)
            setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null)
        }
        // Checks that the latest alert is the no-internet one with the given message, then presses
        // the given button and idles so its handler has run.
        fun answer(activity: AuthenticateActivity, message: Int, button: Int) {
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(activity.getString(R.string.no_internet_title), shadowOf(dialog).title.toString())
            assertEquals(activity.getString(message), shadowOf(dialog).message.toString())
            dialog.getButton(button).performClick()
            idle()
        }

        val nothingCached = launch()
        // With nothing cached, the dialog carries no_inet_error, and its positive button finishes
        // the activity.
        answer(nothingCached, R.string.no_inet_error, DialogInterface.BUTTON_POSITIVE)
        assertTrue(nothingCached.isFinishing)

        // One cached event switches the dialog to no_inet_msg, which offers a choice.
        OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper::class.java)
            .eventDao.create(Event(1001, "Tech Conference", 1798794000, "Expo Center, Hall 1, Moscow"))
        val no = launch()
        answer(no, R.string.no_inet_msg, DialogInterface.BUTTON_NEGATIVE)
        // The negative button closes without starting anything.
        assertTrue(no.isFinishing)
        assertNull(shadowOf(no).nextStartedActivity)

        val ok = launch()
        answer(ok, R.string.no_inet_msg, DialogInterface.BUTTON_POSITIVE)
        val main = shadowOf(ok).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // MainActivity built from the started intent must list exactly the one cached event.
        val events = Robolectric.buildActivity(MainActivity::class.java, main).setup().get()
        assertEquals(1, events.findViewById<RecyclerView>(R.id.listView1).adapter!!.itemCount)
    }
}
