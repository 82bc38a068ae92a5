/*
 * Drives MainActivity under Robolectric through its event list, opening an event, logging out and
 * offline lite mode, and checks both the views and the ORMLite event and ticket tables. Each test
 * signs in through AppTest's signIn, builds the activity with open(), then polls with waitUntil
 * until asynchronous loading has reached the list or the database before it asserts. rows() forces
 * a measure and layout pass so the RecyclerView has child views to read. stored() runs a fresh
 * query on each call, so waitUntil can poll it.
 */
package com.sollelia.features.main

import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.facebook.AccessToken
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.j256.ormlite.android.apptools.OpenHelperManager
import com.sollelia.AppTest
import com.sollelia.R
import com.sollelia.core.UserPreferences
import com.sollelia.db.DatabaseHelper
import com.sollelia.entity.Event
import com.sollelia.entity.Ticket
import com.sollelia.features.login.impl.AuthenticateActivity
import com.sollelia.features.main.impl.MainActivity
import com.sollelia.presentation.activity.TicketInfoActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import java.text.SimpleDateFormat
import java.util.Date

class EventsScreenTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun db() = OpenHelperManager.getHelper(app, DatabaseHelper::class.java)

    /**
     * Maps eventId to name for every saved row, read anew on each call; two rows with the same
     * eventId would collapse to one entry, so comparing the whole map also shows no duplicate ids
     * were saved.
     */
    private fun stored() = db().eventDao.queryForAll().associate { it.eventId to it.name }

    /**
     * setup() takes the activity through creation and resume, so loading has already started when
     * the test continues.
     */
    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.list() = findViewById<RecyclerView>(R.id.listView1)

    /** Lays the list out as the screen would and returns its rows. */
    private fun MainActivity.rows(): List<View> {
        // Without an explicit measure and layout the RecyclerView has no children to inspect; the
        // fixed 1080 by 4000 exact size is what lets the three rows be laid out together, and rows
        // below that height would not be bound.
        list().measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY))
        list().layout(0, 0, 1080, 4000)
        // childCount covers only laid-out children, which here come in adapter order, so rows[0]
        // is the first event.
        return (0 until list().childCount).map { list().getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Builds a fresh RoboMenu and fills it through the activity's own onCreateOptionsMenu, so the
     * lite-mode item's checked state matches the preference at the moment of the call; that is why
     * the last test calls it again after changing the preference.
     */
    private fun MainActivity.liteItem() = RoboMenu(this).also { onCreateOptionsMenu(it) }.findItem(R.id.liteMode)

    @Test
    fun signedInStaffSeesTheirEventsWhichAreSavedAndUpdatedOnRefresh() {
        signIn(STAFF_ID, STAFF_TOKEN)
        val activity = open()
        // The adapter fills asynchronously, so the progress view is checked only once all three
        // items are present.
        waitUntil("the events") { activity.list().adapter!!.itemCount == 3 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress).visibility)
        val rows = activity.rows()
        assertEquals(listOf("Tech Conference", "Music Night", "Draft Meetup"), rows.map { it.text(R.id.tvName) })
        // The expected text is built from seconds times 1000, with the same pattern and the JVM
        // default locale and time zone, so it matches whatever zone runs the test.
        val date = SimpleDateFormat("MMM dd yyyy, HH:mm").format(Date(1798794000L * 1000))
        assertEquals(listOf("Expo Center, Hall 1, Moscow", date), listOf(rows[0].text(R.id.tvAddress), rows[0].text(R.id.tvDate)))
        waitUntil("the events saved") { stored().size == 3 }

        // a second load (pull to refresh) updates the saved rows in place
        db().eventDao.update(db().eventDao.queryForAll().first { it.eventId == 1002L }.apply { name = "Stale" })
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // onRefresh is called directly rather than through a swipe, so the spinner is switched on
        // by hand; the final assertFalse shows that loading turns it off again.
        swipe.isRefreshing = true
        activity.onRefresh()
        waitUntil("the refreshed row") { stored()[1002L] == "Music Night" }
        assertEquals(mapOf(1001L to "Tech Conference", 1002L to "Music Night", 1003L to "Draft Meetup"), stored())
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun anEventOpensItsTicketsOnlyWhenItSoldTickets() {
        signIn(STAFF_ID, STAFF_TOKEN)
        val activity = open()
        waitUntil("the events") { activity.list().adapter!!.itemCount == 3 }
        val rows = activity.rows()
        rows[2].findViewById<View>(R.id.cardLayer).click()
        // The third row's event has no sold tickets: clicking it only shows a toast, and the null
        // nextStartedActivity shows that nothing was started.
        assertEquals(activity.getString(R.string.eventWithoutTickets), latestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        // The first row's click opens TicketInfoActivity with the whole Event passed as a
        // parcelable under "event_obj".
        rows[0].findViewById<View>(R.id.cardLayer).click()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(TicketInfoActivity::class.java.name, next.component!!.className)
        assertEquals("Tech Conference", next.getParcelableExtra<Event>("event_obj")!!.name)
    }

    @Test
    fun logOutSignsOutEverywhereEmptiesTheTablesAndOpensTheLoginScreen() {
        signIn(STAFF_ID, STAFF_TOKEN)
        // Facebook and Google sessions are set up here so that the assertions after logout can
        // check that it clears them along with UserPreferences.
        AccessToken.setCurrentAccessToken(AccessToken("fb-token", "fb-2001", JSONObject()))
        GoogleSignIn.getSignedInAccountFromIntent(Intent().putExtra(GoogleSignIn.EXTRA_ID, "g-2002"))
        val activity = open()
        waitUntil("the events saved") { stored().size == 3 }
        // A ticket row is added once events are saved, so both tables are non-empty before logout.
        db().ticketsDao.create(Ticket(ticket_id = 7, eventid = 1001))

        shadowOf(activity).clickMenuItem(R.id.log_out)
        val next = nextStarted(activity)
        assertEquals(AuthenticateActivity::class.java.name, next.component!!.className)
        // The flags are compared exactly, so any extra flag on the login intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, next.flags)
        assertTrue(activity.isFinishing)
        assertNull(AccessToken.getCurrentAccessToken())
        assertNull(GoogleSignIn.getLastSignedInAccount(app))
        assertNull(UserPreferences.token)
        assertNull(UserPreferences.userId)
        assertEquals(0L, db().eventDao.countOf())
        assertEquals(0L, db().ticketsDao.countOf())
    }

    @Test
    fun offlineUserWithoutEventsKeepsTheCacheGetsTheNoEventsLinksAndTheLiteModeMenu() {
        // An attendee account rather than STAFF_ID, with one event cached before the activity
        // opens.
        signIn("202", "tok202attendeeivan")
        db().eventDao.create(Event(1001, "Cached Conference", 1798794000, "Expo Center", true, true))
        // With every network removed and no active network info, the activity treats the device as
        // offline: it shows the toast and keeps the cached row.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).apply {
            clearAllNetworks()
            setActiveNetworkInfo(null)
        }
        val activity = open()
        assertEquals(activity.getString(R.string.no_internet_connection), latestToast())
        assertEquals(listOf("Cached Conference"), activity.rows().map { it.text(R.id.tvName) })

        val noEvents = activity.findViewById<View>(R.id.no_event_layout)
        waitUntil("the no-events layout") { noEvents.visibility == View.VISIBLE }
        // nextStartedActivity consumes each intent, so each pass of the loop sees only the one its
        // own button started.
        for ((button, url) in listOf(R.id.btn_create_event to "https://ticketing.example/admin/events/create",
                R.id.btn_load_2event to "https://acmehub.example/events")) {
            activity.findViewById<View>(button).click()
            val page = shadowOf(activity).nextStartedActivity
            assertEquals(listOf(Intent.ACTION_VIEW, url), listOf(page.action, page.dataString))
        }

        // lite mode is on from the start: its checked item cannot turn it off
        val checked = activity.liteItem()
        assertTrue(checked.isChecked)
        activity.onOptionsItemSelected(checked)
        assertEquals(activity.getString(R.string.feature_is_currently_unavailable), latestToast())
        // Turning the preference off and building the menu again gives an unchecked item;
        // selecting it switches lite mode on and starts a reload, shown by the spinner until
        // loading ends.
        UserPreferences.setLiteMode(false)
        val unchecked = activity.liteItem()
        assertFalse(unchecked.isChecked)
        activity.onOptionsItemSelected(unchecked)
        assertTrue(unchecked.isChecked && UserPreferences.isLiteMode())
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        assertTrue(swipe.isRefreshing)
        waitUntil("the reload") { !swipe.isRefreshing }
    }
}
