/*
 * Tests QrScannerFragment inside ScannerActivity as staff use it. A code reaches the fragment in
 * one of two ways: showToCamera renders a QR code into NV21 preview frames for Robolectric's
 * shadow camera, or the fragment's CodeScanner decode callback is called directly. Results are
 * checked through the status dialog's header text, header colour, last played tone and profile
 * fields. The tests also cover the visitor-badge switch with its hint dialog and toasts, the
 * flash, face-scan and cancel buttons, the scan status enums' code mappings, unparseable codes, an
 * expired token and running offline. The activity field is set only by open, so every helper that
 * reads the scanner needs open to have run first; UserPreferences keeps its values across
 * activities within a test.
 */
package com.sollelia.presentation.fragments.qrscanner

import android.Manifest
import android.content.Intent
import android.hardware.Camera
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.CodeScannerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.google.zxing.qrcode.QRCodeWriter
import com.sollelia.AppTest
import com.sollelia.R
import com.sollelia.core.UserPreferences
import com.sollelia.data.repository.scan.enums.FaceScanStatus
import com.sollelia.data.repository.scan.enums.QrProfileScanStatus
import com.sollelia.data.repository.scan.enums.QrTicketScanStatus
import com.sollelia.presentation.activity.scanner.impl.ScannerActivity
import com.sollelia.presentation.dialogs.qrHintDialog.QrHintDialog
import com.sollelia.presentation.dialogs.scanStatusDialog.enums.ScanStatusError
import com.sollelia.presentation.dialogs.scanStatusDialog.impl.ScanStatusDialog
import com.sollelia.presentation.fragments.facescan.impl.FaceScanFragment
import com.sollelia.presentation.fragments.qrscanner.impl.QrScannerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator

/** The QR scanner as staff use it: codes shown to the (Robolectric) camera of ScannerActivity. */
class QrScannerTest : AppTest() {

    /**
     * Set by open; it is replaced when a test opens a second activity.
     */
    private lateinit var activity: ScannerActivity

    /**
     * faceScan goes into the "supports_face_scan" extra; the buttonFaceScan checks show it visible
     * when true and INVISIBLE when false.
     */
    private fun open(faceScan: Boolean = true): ActivityController<ScannerActivity> {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val controller = Robolectric.buildActivity(ScannerActivity::class.java,
            Intent(app, ScannerActivity::class.java).putExtra("event_id", 1001L)
                .putExtra("event_time", 0L).putExtra("supports_face_scan", faceScan)).setup()
        idle()
        activity = controller.get()
        return controller
    }

    /**
     * A getter, so the container is looked up on every use; it throws once the container holds
     * FaceScanFragment instead.
     */
    private val scanner get() =
        activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as QrScannerFragment

    private fun <T : View> view(id: Int): T = scanner.requireView().findViewById(id)

    /**
     * The nullable cast gives null when no status dialog is attached.
     */
    private fun status() = scanner.childFragmentManager.findFragmentByTag("scan_status_dialog") as ScanStatusDialog?

    private fun statusText(id: Int) = status()?.view?.findViewById<TextView>(id)?.text?.toString()

    /**
     * Null while there is no dialog or its view is not yet created; several wait conditions use
     * this to tell "no result yet" from a result.
     */
    private fun header() = statusText(R.id.header)

    private fun str(id: Int) = activity.getString(id)

    /**
     * True only when the hint dialog exists and is on screen; a dismissed or missing dialog reads
     * as false.
     */
    private fun hintShowing() = (scanner.childFragmentManager.findFragmentByTag("hint") as QrHintDialog?)
        ?.dialog?.isShowing == true

    /**
     * Only the first profile.size fields of name, city and ticket are compared, in that order: one
     * string checks only profileName, and none skips the profile.
     */
    private fun assertStatus(headerId: Int, colour: Int, tone: Int, vararg profile: String) {
        assertEquals(str(headerId), header())
        assertEquals(ContextCompat.getColor(activity, colour),
            status()!!.requireView().findViewById<TextView>(R.id.header).currentTextColor)
        // The tone is compared by the type of the last tone played; last() throws if no tone was
        // played at all.
        assertEquals(tone, ShadowToneGenerator.getPlayedTones().last().type())
        assertEquals(profile.toList(), listOf(R.id.profileName, R.id.profileCity, R.id.ticket)
            .take(profile.size).map { statusText(it) })
    }

    private fun closeStatus() {
        // The action button must remove the dialog after the looper runs, which the assertNull
        // below checks.
        status()!!.requireView().findViewById<View>(R.id.buttonAction).click()
        idle()
        assertNull(status())
    }

    /**
     * Resumes scanning as the app does (a tap on the preview) and holds [text] as a QR code before
     * the camera, one NV21 preview frame after another, until [done]. The main looper runs one task
     * at a time, so a passing state (the loading dialog) is seen before the next task replaces it.
     */
    private fun showToCamera(text: String, what: String, done: () -> Boolean) {
        // The fragment stops after a code, so every call first taps the preview to let it decode
        // again.
        view<View>(R.id.scannerView).click()
        // previewCamera is set only while the scanner has the camera open, so this fails if the
        // tap did not start the preview.
        val cam: Camera = view<CodeScannerView>(R.id.scannerView).previewCamera!!
        val (w, h) = cam.parameters.previewSize.run { width to height }
        // The code is 40 px smaller than the shorter preview side; a 320x240 preview would give a
        // 200x200 code.
        val qr = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, minOf(w, h) - 40, minOf(w, h) - 40)
        // The offsets centre the code: for a 200-wide code in a 320-wide frame, left = 60.
        val left = (w - qr.width) / 2
        val top = (h - qr.height) / 2
        // NV21 holds a w*h luma plane followed by w*h/2 interleaved chroma bytes. Filling every
        // byte with 128 leaves the chroma neutral, and the loop then overwrites only the luma
        // plane.
        val frame = ByteArray(w * h * 3 / 2) { 128.toByte() }
        for (y in 0 until h) for (x in 0 until w) {
            // Pixels outside the code's bounds are never dark, so the code sits on a white quiet
            // zone.
            val dark = x - left in 0 until qr.width && y - top in 0 until qr.height && qr[x - left, y - top]
            frame[y * w + x] = if (dark) 0 else 255.toByte()
        }
        val looper = shadowOf(Looper.getMainLooper())
        // A 20 s wall-clock limit, because decoding runs on the scanner's own thread and not on
        // the looper.
        val end = System.currentTimeMillis() + 20000
        var shown = 0L
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            // While any main-looper task is pending, the loop runs tasks and checks done() without
            // sending frames.
            if (!looper.isIdle) { looper.runOneTask(); continue }
            // A frame is sent at most every 200 ms; the scanner drops frames that arrive while an
            // earlier one is still being decoded.
            if (System.currentTimeMillis() - shown > 200) {
                shadowOf(cam).invokePreviewCallback(frame)
                shown = System.currentTimeMillis()
            }
            // The short sleep gives the decoder thread time to deliver its result to the main
            // looper.
            Thread.sleep(10)
        }
    }

    @Test
    fun ticketScanAdmitsTheHolderThenSaysAlreadyEntered() {
        signIn(STAFF_ID, STAFF_TOKEN)
        open()
        // The first wait stops on the loading header, so the visible progress bar can be checked
        // before the result arrives.
        showToCamera(TICKET, "the check to start") { header() == str(R.string.scan_loading) }
        assertEquals(View.VISIBLE, status()!!.requireView().findViewById<View>(R.id.progressBar).visibility)
        waitUntil("the ticket to be admitted") { header() != str(R.string.scan_loading) }
        assertStatus(R.string.scan_success, R.color.scanSuccessTextColor, 32, "Ivan Petrov", "Kazan", "Standard")
        closeStatus()

        // The same ticket is shown a second time and must now be refused as already entered.
        showToCamera(TICKET, "the second check") { header() != null && header() != str(R.string.scan_loading) }
        assertStatus(R.string.scan_user_already_entered, R.color.scanFailTextColor, 21, "Ivan Petrov")
    }

    @Test
    fun badgeScanChecksTheVisitorAtTheEventAndWithTheSwitchOffOnlyHints() {
        signIn(STAFF_ID, STAFF_TOKEN)
        open()
        // "Checked" means a dialog exists and has left the loading state.
        val checked = { header() != null && header() != str(R.string.scan_loading) }
        showToCamera("$PROFILES/201", "Jane's badge to be checked", checked)
        assertStatus(R.string.scan_success, R.color.scanSuccessTextColor, 32, "Jane Doe", "Moscow", "VIP")
        closeStatus()
        showToCamera("$PROFILES/203", "Maria's badge to be checked", checked)
        // Badge 203 belongs to a known person who is not registered at this event, so the dialog
        // still shows the name.
        assertStatus(R.string.scan_user_not_exist_on_event, R.color.scanFailTextColor, 21, "Maria Garcia")
        closeStatus()

        // Tapping the label toggles the switch and writes the preference at once.
        view<View>(R.id.tv_switch).click()
        assertFalse(UserPreferences.isNeedScanVisitorBadges())
        // With badge scanning off, a badge opens the hint dialog instead of a check. After its OK
        // is pressed, the next two badges only show a toast, and the third opens the dialog again;
        // no status dialog appears at any point.
        showToCamera("$PROFILES/201", "the hint dialog") { hintShowing() }
        (scanner.childFragmentManager.findFragmentByTag("hint") as QrHintDialog).requireView()
            .findViewById<View>(R.id.btnOk).click()
        idle()
        val toasts = ShadowToast.shownToastCount()
        for (n in 1..2) {
            showToCamera("$PROFILES/201", "hint toast $n") { ShadowToast.shownToastCount() == toasts + n }
            assertEquals(str(R.string.hint_about_scan_qr_code_above_to_register_visitor), latestToast())
            assertFalse(hintShowing())
        }
        showToCamera("$PROFILES/201", "the hint dialog again") { hintShowing() }
        assertNull(status())
    }

    @Test
    fun controlsFlashBadgeSwitchCancelAndFaceScan() {
        // Set before open so that the switch's first state must come from the preference.
        UserPreferences.setNeedScanVisitorBadges(false)
        val first = open()
        val switch = view<SwitchCompat>(R.id.switch_qr)
        assertFalse(switch.isChecked)
        assertFalse(UserPreferences.isNeedScanVisitorBadges())
        view<View>(R.id.tv_switch).click()
        assertTrue(switch.isChecked)
        assertTrue(UserPreferences.isNeedScanVisitorBadges())

        // Each press toggles the flash, first on and then back off, and the button icon must
        // follow.
        for (icon in listOf(R.drawable.ic_camera_flash_on, R.drawable.ic_camera_flash_off)) {
            view<View>(R.id.buttonFlash).click()
            assertEquals(icon, shadowOf(view<android.widget.ImageButton>(R.id.buttonFlash).drawable).createdFromResId)
        }

        assertEquals(View.VISIBLE, view<View>(R.id.buttonFaceScan).visibility)
        view<View>(R.id.buttonFaceScan).click()
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is FaceScanFragment)
        // The first activity is torn down before the second opens; the switch state set in it must
        // persist through UserPreferences.
        first.pause().stop().destroy()

        open(faceScan = false)
        assertTrue(view<SwitchCompat>(R.id.switch_qr).isChecked)
        assertTrue(UserPreferences.isNeedScanVisitorBadges())
        assertEquals(View.INVISIBLE, view<View>(R.id.buttonFaceScan).visibility)
        view<View>(R.id.buttonCancel).click()
        // Cancel closes the scanner by finishing the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rulesStatusMappingsCodeChecksAndMistakes() {
        // A list's position is the status code, so for tickets code 2 maps to ALREADY_ENTERED, and
        // both code 4 and the out-of-range code 10 map to ERROR_UNKNOWN.
        assertEquals(("AUTH_ERROR SUCCESS ALREADY_ENTERED MISSING_PERMISSION ERROR_UNKNOWN TICKET_NOT_FOUND " +
            "TICKET_NOT_PAID SYSTEM_ERROR TICKET_DELETED BAD_TICKET ERROR_UNKNOWN").split(" "),
            (0..10).map { QrTicketScanStatus.ofStatusCode(it).name })
        assertEquals("AUTH_ERROR SUCCESS USER_NOT_FOUND EVENT_NOT_FOUND USER_NOT_EXIST_ON_EVENT ERROR_UNKNOWN".split(" "),
            (0..5).map { QrProfileScanStatus.ofStatusCode(it).name })
        // Face statuses map from the listed codes; 500 and the unlisted code 1 both give
        // ERROR_UNKNOWN.
        assertEquals(("OK INVALID_INPUT PERMISSION_ERROR NOT_APPROVED NOT_RECOGNIZED IMAGE_BLURRY NO_FACES " +
            "EVENT_NO_PEOPLE ERROR_UNKNOWN ERROR_UNKNOWN").split(" "),
            listOf(200, 400, 403, 405, 411, 412, 413, 414, 500, 1).map { FaceScanStatus.ofStatusCode(it).name })

        signIn(STAFF_ID, STAFF_TOKEN)
        open()
        // A status dialog must already be showing before onScanError is called directly.
        scanner.showStatusDialog()
        idle()
        val texts = ("scan_permission_error scan_auth_error scan_not_approved scan_user_not_found scan_blurry_image " +
            "scan_no_faces user_not_found scan_event_not_found scan_user_not_exist_on_event scan_user_already_entered " +
            "scan_ticket_not_found scan_ticket_not_paid scan_ticket_deleted scan_bad_ticket scan_system_error " +
            "scan_event_no_people scan_error_unknown").split(" ")
        // The string names are paired with ScanStatusError values in declaration order, so a new
        // enum value needs its string name added at the same position.
        assertEquals(ScanStatusError.values().size, texts.size)
        for ((error, text) in ScanStatusError.values().zip(texts)) {
            scanner.onScanError(error)
            // Each string is resolved by its resource name, and the enum name is the assertion
            // message, so a failure names the error that mismatched.
            assertEquals(error.name, str(activity.resources.getIdentifier(text, "string", activity.packageName)), header())
        }
        // FACE_NOT_RECOGNIZED offers a whole-database search; its action switches the same dialog
        // to loading, and ERROR_UNKNOWN then replaces that state before the dialog is closed.
        scanner.onScanError(ScanStatusError.FACE_NOT_RECOGNIZED)
        assertEquals(str(R.string.scan_search_whole_database), statusText(R.id.subHeader))
        assertEquals(str(R.string.scan_research), statusText(R.id.buttonAction))
        status()!!.requireView().findViewById<View>(R.id.buttonAction).click()
        assertEquals(str(R.string.scan_loading), header())
        scanner.onScanError(ScanStatusError.ERROR_UNKNOWN)
        closeStatus()

        // The private codeScanner field is read by reflection, so hand can pass a decoded result
        // straight to the fragment without the camera.
        val codeScanner = QrScannerFragment::class.java.getDeclaredField("codeScanner")
            .apply { isAccessible = true }.get(scanner) as CodeScanner
        val hand = { code: String -> codeScanner.decodeCallback!!.onDecoded(Result(code, null, null, BarcodeFormat.QR_CODE)) }
        // Each of these is rejected with the "can't parse" alert: the valid ticket in upper case,
        // one digit shorter, one digit longer, with an underscore, an event link, and the profiles
        // link without an id.
        for (code in listOf("TC1001VALID000000002", "tc1001valid00000002", "tc1001valid0000000002",
                "tc1001valid_00000002", "https://acmehub.example/events/1001", PROFILES)) {
            hand(code)
            idle()
            val alert = ShadowAlertDialog.getLatestAlertDialog()
            assertTrue(code, alert.isShowing)
            assertEquals(str(R.string.can_t_parse_url), shadowOf(alert).message.toString())
            alert.dismiss()
        }
        val checked = { header() != null && header() != str(R.string.scan_loading) }
        // The same code handed twice in a row must still produce one status dialog.
        hand(UNKNOWN_TICKET)
        hand(UNKNOWN_TICKET)
        waitUntil("the unknown ticket to be checked", condition = checked)
        assertEquals(1, scanner.childFragmentManager.fragments.count { it is ScanStatusDialog })
        assertStatus(R.string.scan_ticket_not_found, R.color.scanFailTextColor, 21)
        closeStatus()
        // Any token other than STAFF_TOKEN is expected to fail the check with an auth error; the
        // token is restored afterwards.
        UserPreferences.token = "expired"
        hand(UNKNOWN_TICKET)
        waitUntil("the check without a valid token", condition = checked)
        assertStatus(R.string.scan_auth_error, R.color.scanFailTextColor, 21)
        closeStatus()
        UserPreferences.token = STAFF_TOKEN
        hand("https://www.acmehub.example/en/profiles/999999")
        waitUntil("an unknown badge to be checked", condition = checked)
        assertStatus(R.string.user_not_found, R.color.scanFailTextColor, 21)
        closeStatus()

        // Clearing all networks and the active network info makes the device look offline.
        val net = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        net.clearAllNetworks()
        net.setActiveNetworkInfo(null)
        // Offline, a ticket and a badge each raise exactly one toast and no status dialog, which
        // the final assertNull checks.
        for (code in listOf(UNKNOWN_TICKET, "$PROFILES/201")) {
            val toasts = ShadowToast.shownToastCount()
            hand(code)
            idle()
            assertEquals(toasts + 1, ShadowToast.shownToastCount())
            assertEquals(str(R.string.for_scanning_you_need_be_online), latestToast())
        }
        assertNull(status())
    }

    companion object {
        const val UNKNOWN_TICKET = "nosuchticket00000000"
        const val TICKET = "tc1001valid000000002"
        const val PROFILES = "https://acmehub.example/profiles"
    }
}
