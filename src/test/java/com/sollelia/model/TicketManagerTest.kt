/*
 * Checks the dialog message TicketManager shows for each scan outcome: ticket and profile codes,
 * network failures and authentication errors, all hosted by a TicketInfoActivity. scan() goes
 * through the public findTicket and waits for a new latest dialog. answer() and fail() reach the
 * private success listener and checkError by reflection, so a JSON body or a Volley error can be
 * fed in directly. host must be assigned before any helper runs, because s() and every
 * TicketManager built here use it.
 */
package com.sollelia.model

import android.app.Dialog
import android.content.Intent
import android.widget.TextView
import com.android.volley.NetworkResponse
import com.android.volley.NoConnectionError
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.sollelia.AppTest
import com.sollelia.R
import com.sollelia.entity.Event
import com.sollelia.model.TicketManager.Companion.PROFILE
import com.sollelia.presentation.activity.TicketInfoActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class TicketManagerTest : AppTest() {

    private lateinit var host: TicketInfoActivity

    private fun s(id: Int) = host.getString(id)

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Dialog.message() = text(R.id.textViewMessage)

    /** Sends the code to the stand-in and waits for the result dialog. */
    private fun TicketManager.scan(code: String, type: String = TicketManager.TICKET): Dialog {
        // A new result is detected by identity with the dialog that was latest before the call; if
        // a dialog object were reused, the wait would never end.
        val before = ShadowDialog.getLatestDialog()
        findTicket(code, type)
        waitUntil("the answer to $code") { ShadowDialog.getLatestDialog() !== before }
        return ShadowDialog.getLatestDialog()
    }

    /** Answers a ticket scan with this body, as the success listener would get it. */
    @Suppress("UNCHECKED_CAST")
    private fun TicketManager.answer(json: String): Dialog {
        // successfullyTicketsListener takes the scan type and returns a Volley listener; invoking
        // it with TICKET yields the listener a ticket scan would get, so any body can be answered
        // without a request.
        val listener = TicketManager::class.java.getDeclaredMethod("successfullyTicketsListener", String::class.java)
            .apply { isAccessible = true }.invoke(this, TicketManager.TICKET) as Response.Listener<JSONObject>
        listener.onResponse(JSONObject(json))
        // The latest dialog is read right after onResponse without waiting, so the listener must
        // show its dialog before it returns.
        return ShadowDialog.getLatestDialog()
    }

    /** Fails a scan with this Volley error, as the error listener would. */
    private fun TicketManager.fail(error: VolleyError): Dialog {
        // checkError is the private handler for failed requests; calling it directly lets each
        // VolleyError subtype be tested without a real network failure.
        TicketManager::class.java.getDeclaredMethod("checkError", VolleyError::class.java)
            .apply { isAccessible = true }.invoke(this, error)
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun everyStatusGetsItsMessage() {
        signIn(STAFF_ID, STAFF_TOKEN)
        host = Robolectric.buildActivity(TicketInfoActivity::class.java,
            Intent().putExtra(Event.EVENT_OBJ, Event(1002, "Music Night"))).setup().get()
        // The second constructor argument is null in every manager built here; the last one is the
        // event id that scans are checked against.
        val music = TicketManager(host, null, 1002)

        // Each code maps to the message it should produce, and the code is passed as the assertion
        // message so a failure names it; all four share the not-found title.
        mapOf("tc1002unpaid00000001" to R.string.ticket_not_paid,
            "tc1002deleted0000001" to R.string.ticket_was_deleted,
            "zzzzzzzzzzzzzzzzzzzz" to R.string.ticket_not_found,
            "tc2001valid000000001" to R.string.bad_ticket).forEach { (code, text) ->
            val dialog = music.scan(code)
            assertEquals(code, s(text), dialog.message())
            assertEquals(code, s(R.string.no_ticket_found_title), dialog.text(R.id.textViewTicketDialogTitle))
        }
        // The code that is a bad ticket for event 1002 instead gets the no-access message when the
        // manager scans for event 2001.
        assertEquals(s(R.string.dont_have_access_to_scan_event),
            TicketManager(host, null, 2001).scan("tc2001valid000000001").message())
        // Both fallbacks append a number to the message: -10 for an empty body, and the status
        // itself for an unknown status_code, so 4 gives unknown_status plus "4".
        assertEquals(s(R.string.successully_empty_response) + "-10", music.answer("{}").message())
        assertEquals(s(R.string.unknown_status) + "4", music.answer("""{"status_code":4}""").message())

        // Profile codes: 2 and 3 mean other things than for tickets.
        assertEquals(s(R.string.user_not_found), music.scan("99999", PROFILE).message())
        assertEquals(s(R.string.user_not_exist_on_event), music.scan("203", PROFILE).message())
        // A manager for event 9999 gets event_not_found on a profile scan.
        assertEquals(s(R.string.event_not_found), TicketManager(host, null, 9999).scan("201", PROFILE).message())

        // Network failures get the info dialog.
        val offline = music.fail(NoConnectionError())
        assertEquals(s(R.string.info), offline.text(R.id.textViewTicketDialogTitle))
        assertEquals(s(R.string.no_internet_connection), offline.message())
        assertEquals(s(R.string.please_connect_to_the_internet), offline.text(R.id.textViewTicketNotFoundMsg))
        assertEquals(s(R.string.timeout_error), music.fail(TimeoutError()).message())
        // A failure body with a comment field is shown word for word; a body that is not JSON
        // falls back to error_response with -11 appended.
        assertEquals("Scanning is closed",
            music.fail(VolleyError(NetworkResponse("""{"comment":"Scanning is closed"}""".toByteArray()))).message())
        assertEquals(s(R.string.error_response) + "-11",
            music.fail(VolleyError(NetworkResponse("<html>".toByteArray()))).message())

        // Signing in again with a bad token makes the next request fail authentication; it comes
        // last because it changes the session for everything after it.
        signIn(STAFF_ID, "bad")
        assertEquals(s(R.string.auth_error), music.scan("tc1002entered0000001").message())
    }
}
