package com.sollelia

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.j256.ormlite.android.apptools.OpenHelperManager
import com.sollelia.core.UserPreferences
import com.sollelia.utils.RequestQueueUtil
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Base of the app's tests: every test gets a new Application from Robolectric, but objects kept
 * in static fields outlive it in this JVM, so those are reset to start each test clean. The tests
 * talk to the backend stand-in (scripts/backend.sh), whose data is stubs/backend/data.json.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    @Before
    fun resetStaticState() {
        setStatic(UserPreferences::class.java, "prefs", null)
        UserPreferences.init()
        setStatic(RequestQueueUtil::class.java, "queue", null)
        setStatic(OpenHelperManager::class.java, "helper", null)
        setStatic(OpenHelperManager::class.java, "instanceCount", 0)
        LoginManager.getInstance().logOut()
        GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), GoogleSignInOptions.DEFAULT_SIGN_IN).signOut()
        // Declared in the manifest, but Robolectric starts no content provider by itself.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.sollelia.com.squareup.picasso")
    }

    private fun setStatic(type: Class<*>, name: String, value: Any?) {
        type.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }

    /** Runs the main looper until the condition holds; network answers arrive from other threads. */
    fun waitUntil(what: String, timeoutMs: Long = 20000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

    /** Waits until the activity starts another one and returns that intent. */
    fun nextStarted(activity: Activity): Intent {
        var intent: Intent? = null
        waitUntil("an activity to be started") {
            intent = shadowOf(activity).nextStartedActivity
            intent != null
        }
        return intent!!
    }

    fun signIn(userId: String, token: String) {
        UserPreferences.userId = userId
        UserPreferences.token = token
    }

    fun View.click() = performClick()

    companion object {
        /** Staff user A of the stand-in's data: signs in by e-mail, owns events 1001-1003. */
        const val STAFF_EMAIL = "staff@acmehub.example"
        const val STAFF_PASSWORD = "secret123"
        const val STAFF_ID = "101"
        const val STAFF_TOKEN = "tok101staffalicemanager"
    }
}
