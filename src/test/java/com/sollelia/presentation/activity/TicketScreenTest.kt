/*
 * Drives TicketInfoActivity for one event: its three counts and action bar, entering a code
 * through the Write dialog, pull-to-refresh, and the camera permission path to the scanner.
 * Helpers act as a user would where Robolectric allows it, and use reflection where it does not,
 * as for the SwipeRefreshLayout listener. Counts load asynchronously, so every check on them first
 * waits for liteLayout to become visible. A result dialog is found as the newest dialog once the
 * code dialog has closed, and ShadowToneGenerator records the tone played with each result.
 */
package com.sollelia.presentation.activity

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sollelia.AppTest
import com.sollelia.R
import com.sollelia.entity.Event
import com.sollelia.presentation.activity.scanner.impl.ScannerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToneGenerator

class TicketScreenTest : AppTest() {

    private fun open(event: Event): TicketInfoActivity =
        Robolectric.buildActivity(TicketInfoActivity::class.java,
            Intent().putExtra(Event.EVENT_OBJ, event)).setup().get()

    private fun TicketInfoActivity.count(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * liteLayout becoming visible is taken as the end of loading, whether the load succeeded or,
     * as for the unknown event, failed.
     */
    private fun TicketInfoActivity.waitForCounts() =
        waitUntil("the counts") { findViewById<View>(R.id.liteLayout).visibility == View.VISIBLE }

    /** Pulls to refresh: runs the listener the activity gave its SwipeRefreshLayout. */
    private fun TicketInfoActivity.pullToRefresh() {
        // Reading the private mListener field runs exactly the listener the activity registered,
        // without simulating a drag; if the library renamed that field, this would throw
        // NoSuchFieldException.
        val layout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** Taps "Write" in the action bar, types the code and presses OK; returns the code dialog. */
    private fun TicketInfoActivity.typeCode(code: String): Dialog {
        val menu = findViewById<Toolbar>(R.id.action_bar).menu
        // Finds the Write item by its title in the toolbar menu; single throws if there is no such
        // item or more than one.
        val write = (0 until menu.size()).map { menu.getItem(it) }.single { it.title == "Write" }
        menu.performIdentifierAction(write.itemId, 0)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.edtCode).setText(code)
        dialog.findViewById<View>(R.id.btnOk).click()
        return dialog
    }

    /** Types a full code and waits for TicketManager's result dialog, which it returns. */
    private fun TicketInfoActivity.checkCode(code: String): Dialog {
        val codeDialog = typeCode(code)
        // A closed code dialog means the code went to the lookup; the wait then watches for a
        // different dialog to become the latest.
        assertFalse(codeDialog.isShowing)
        waitUntil("the result of $code") { ShadowDialog.getLatestDialog() !== codeDialog }
        return ShadowDialog.getLatestDialog()
    }

    /** Takes every intent the activity started so far (the permission request is one of them). */
    private fun TicketInfoActivity.startedClasses() =
        generateSequence { shadowOf(this).nextStartedActivity }.map { it.component?.className }.toList()

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun countsOfTheEventAreShownAndTheUpArrowClosesTheScreen() {
        // No signIn here; the total of 2 is the sum of 0 allowed and 2 not allowed.
        val activity = open(Event(2001, "Art Fair", 1800608400))
        activity.waitForCounts()
        assertEquals("2", activity.count(R.id.allCount))
        assertEquals("0", activity.count(R.id.allAllowed))
        assertEquals("2", activity.count(R.id.allNotAllowed))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)

        val bar = activity.supportActionBar!!
        assertEquals("Art Fair", bar.title)
        // Home-as-up is one bit among the display options, so it is tested with a mask rather than
        // by equality.
        assertTrue(bar.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)

        // The backend doesn't know this event: its error carries no message, and loading still ends.
        val unknown = open(Event(9999, "Unknown", 1800608400))
        // The wait still ends for an unknown event, so liteLayout is shown even after a failed
        // load.
        unknown.waitForCounts()
        assertEquals(View.GONE, unknown.findViewById<View>(R.id.progressBar).visibility)
        assertFalse(unknown.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing)
    }

    @Test
    fun typedCodeIsAdmittedOnceAndTheCountsRise() {
        signIn(STAFF_ID, STAFF_TOKEN)
        val activity = open(Event(1002, "Music Night", 1799398800))
        activity.waitForCounts()
        // Reading the starting count lets the later check expect exactly one more admission,
        // whatever state the backend began in.
        val accepted = activity.count(R.id.allAllowed).toInt()

        // An empty code closes the dialog without a lookup, while the four-character code keeps it
        // open with the qr_error toast; only a full code reaches the lookup.
        assertFalse(activity.typeCode("").isShowing)
        val short = activity.typeCode("tc10")
        assertTrue(short.isShowing)
        assertEquals(activity.getString(R.string.qr_error), latestToast())
        short.dismiss()

        // Typed in capitals: the code is looked up in lower case.
        val admitted = activity.checkCode("TC1002VALID000000001")
        assertEquals(activity.getString(R.string.allowed), admitted.text(R.id.textViewTicketDialogTitle))
        // Tones are compared as raw type numbers: one for this admission, and a different one for
        // the rejected second scan below.
        assertEquals(32, ShadowToneGenerator.getPlayedTones().last().type())
        admitted.findViewById<View>(R.id.btnOk).click()
        assertFalse(admitted.isShowing)

        // Counts are not updated by the scan itself; they are reloaded by pulling to refresh.
        activity.pullToRefresh()
        waitUntil("the accepted count to rise") { activity.count(R.id.allAllowed) == "${accepted + 1}" }

        // The same code in lower case is rejected as already used, and tapping the message also
        // closes the dialog.
        val again = activity.checkCode("tc1002valid000000001")
        assertEquals(activity.getString(R.string.ticket_already_pass), again.text(R.id.textViewMessage))
        assertEquals(activity.getString(R.string.no_ticket_found_title), again.text(R.id.textViewTicketDialogTitle))
        assertEquals(21, ShadowToneGenerator.getPlayedTones().last().type())
        again.findViewById<View>(R.id.textViewMessage).click()
        assertFalse(again.isShowing)
    }

    @Test
    fun scannerButtonAsksForTheCameraAndOpensTheScanner() {
        val activity = open(Event(1001, "Tech Conference", 1798794000, supportsFaceScan = true))
        val app = activity.application
        // Denying the camera first makes the click request it; since no system dialog appears, the
        // result is passed to onRequestPermissionsResult by hand.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val button = activity.findViewById<View>(R.id.scannerButton)

        button.click()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(activity.getString(R.string.denied_access_to_camera), latestToast())
        // startedClasses drains the started intents here, so the sequence after the granted
        // attempt sees only what that attempt started, and single checks the scanner was started
        // exactly once.
        assertTrue(activity.startedClasses().none { it == ScannerActivity::class.java.name })

        button.click()
        val again = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(again.requestCode, again.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        val scanner = generateSequence { shadowOf(activity).nextStartedActivity }
            .single { it.component?.className == ScannerActivity::class.java.name }
        // The scanner receives the event's id, time and face-scan flag as separate extras, not the
        // Event object.
        assertEquals(1001L, scanner.getLongExtra(Event.EVENT_ID, 0))
        assertEquals(1798794000L, scanner.getLongExtra(Event.EVENT_TIME, 0))
        assertTrue(scanner.getBooleanExtra(Event.EVENT_SUPPORTS_FACE_SCAN, false))
    }
}
