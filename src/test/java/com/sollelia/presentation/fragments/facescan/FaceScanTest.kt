/*
 * Drives the face-scan screen under Robolectric by opening ScannerActivity for event 1001 with
 * face scan allowed and switching from the QR scanner to FaceScanFragment. It then hands synthetic
 * JPEG pictures to the fragment's CameraView as if the device camera had taken them. Every test
 * starts with openFaceScan, which grants the camera, signs in and swaps the fragment, and only
 * then delivers pictures. Each test waits with waitForHeader until the status dialog shows the
 * expected header, then checks the profile fields, the capture button's enabled state and the
 * saved picture file.
 */
package com.sollelia.presentation.fragments.facescan

import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.PictureFormat
import com.otaliastudios.cameraview.size.Size
import com.sollelia.AppTest
import com.sollelia.R
import com.sollelia.presentation.activity.scanner.impl.ScannerActivity
import com.sollelia.presentation.fragments.facescan.impl.FaceScanFragment
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class FaceScanTest : AppTest() {

    /**
     * A getter, so each use reads the application of the current Robolectric environment.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /** ScannerActivity for event 1001 (face scan on), then the QR scanner's face scan button. */
    private fun openFaceScan(): FaceScanFragment {
        // Granted before the activity is built, so the camera permission is already held when the
        // scanner fragments start.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        signIn(STAFF_ID, STAFF_TOKEN)
        val intent = Intent(app, ScannerActivity::class.java).putExtra("event_id", 1001L)
            .putExtra("event_time", 0L).putExtra("supports_face_scan", true)
        // setup() takes the activity through create, start and resume, so the QR scanner fragment
        // is already in R.id.fragment_container when the activity is returned.
        val activity = Robolectric.buildActivity(ScannerActivity::class.java, intent).setup().get()
        idle()
        // The QR scanner's face scan button replaces the container's fragment; the cast on the
        // return line throws if that replacement did not happen.
        activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView()
            .findViewById<View>(R.id.buttonFaceScan).click()
        idle()
        return activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as FaceScanFragment
    }

    /** A 320x240 JPEG in the attendee's colour with a darker (60%) oval and light noise. */
    private fun face(r: Int, g: Int, b: Int): ByteArray {
        // The oval is centred at (160, 120) with half-axes 80 and 100, so a pixel is darkened when
        // ((x-160)/80)² + ((y-120)/100)² ≤ 1; for example (160, 20) is on its edge.
        val image = BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB)
        // Seeded from the colour, so the same colour always gives the same image: face(200, 40,
        // 40) seeds with 200*65536 + 40*256 + 40 = 13117480.
        val noise = Random(r * 65536 + g * 256 + b)
        for (y in 0 until 240) for (x in 0 until 320) {
            val dx = (x - 160) / 80.0
            val dy = (y - 120) / 100.0
            val k = if (dx * dx + dy * dy <= 1) 0.6 else 1.0
            // nextInt(-8, 9) adds noise from -8 to 8; a red channel of 200 inside the oval becomes
            // 120 ± 8, clamped to 0..255.
            fun c(v: Int) = (v * k + noise.nextInt(-8, 9)).toInt().coerceIn(0, 255)
            image.setRGB(x, y, (c(r) shl 16) or (c(g) shl 8) or c(b))
        }
        // ImageIO encodes the image as JPEG in memory; these bytes are what the fragment receives
        // as the picture data.
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    /**
     * The camera is a device: its engine hands a taken picture to the view's engine callback
     * (CameraView.mCameraCallbacks.dispatchOnPictureTaken), which posts it to the listeners.
     */
    private fun CameraView.deliver(jpeg: ByteArray) {
        val stub = PictureResult.Stub::class.java.getDeclaredConstructor()
            .apply { isAccessible = true }.newInstance()
        stub.isSnapshot = true
        stub.data = jpeg
        stub.size = Size(320, 240)
        stub.format = PictureFormat.JPEG
        stub.facing = Facing.BACK
        val callbacks = CameraView::class.java.getDeclaredField("mCameraCallbacks")
            .apply { isAccessible = true }.get(this)
        callbacks.javaClass.getMethod("dispatchOnPictureTaken", PictureResult.Stub::class.java)
            .apply { isAccessible = true }.invoke(callbacks, stub)
    }

    /**
     * Returns null when no child fragment has this tag, for example after the dialog is closed.
     */
    private fun FaceScanFragment.statusDialog() =
        childFragmentManager.findFragmentByTag("scan_status_dialog") as DialogFragment?

    private fun DialogFragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    private fun FaceScanFragment.waitForHeader(res: Int): DialogFragment {
        // Both the dialog and its view may still be missing while the scan is in flight, so both
        // are checked before reading the header text.
        waitUntil(getString(res)) { statusDialog()?.view != null && statusDialog()!!.text(R.id.header) == getString(res) }
        return statusDialog()!!
    }

    @Test
    fun aRecognizedFaceShowsTheAttendeeAndClosingTurnsCaptureBackOn() {
        val fragment = openFaceScan()
        val view = fragment.requireView()
        val capture = view.findViewById<View>(R.id.buttonCapture)
        capture.click()
        // Pressing capture sets the blink overlay to a white background right away, before any
        // picture is delivered.
        assertEquals(Color.WHITE, (view.findViewById<View>(R.id.blinkView).background as ColorDrawable).color)

        val camera = view.findViewById<CameraView>(R.id.camera)
        camera.deliver(face(200, 40, 40))
        camera.deliver(face(40, 60, 200)) // comes while the first is being saved or sent: dropped
        val dialog = fragment.waitForHeader(R.string.scan_success)
        assertEquals("Jane Doe", dialog.text(R.id.profileName))
        assertEquals("Moscow", dialog.text(R.id.profileCity))
        assertEquals("VIP", dialog.text(R.id.ticket))
        // A single child fragment shows that the second picture opened no second dialog.
        assertEquals(1, fragment.childFragmentManager.fragments.size)
        assertFalse(capture.isEnabled)
        // The picture that was sent is expected as a file under filesDir/scanner.
        val saved = File(app.filesDir, "scanner/face_image.jpg").readBytes()
        // A JPEG file starts with the marker bytes 0xFF 0xD8, so this checks that the saved file
        // holds a JPEG.
        assertEquals(0xFF.toByte() to 0xD8.toByte(), saved[0] to saved[1])

        // Capture stays disabled while the result dialog is open; the dialog's action button
        // removes the dialog and turns capture back on.
        dialog.requireView().findViewById<View>(R.id.buttonAction).click()
        idle()
        assertNull(fragment.statusDialog())
        assertTrue(capture.isEnabled)
    }

    @Test
    fun aFaceNotFoundAtTheEventIsFoundWhenSearchedForAgainInTheWholeDatabase() {
        val fragment = openFaceScan()
        val capture = fragment.requireView().findViewById<View>(R.id.buttonCapture)
        // Only the blue face is delivered here, and it is expected to be unknown at this event.
        fragment.requireView().findViewById<CameraView>(R.id.camera).deliver(face(40, 60, 200))
        val dialog = fragment.waitForHeader(R.string.scan_user_not_found)
        assertEquals(fragment.getString(R.string.scan_search_whole_database), dialog.text(R.id.subHeader))
        val action = dialog.requireView().findViewById<TextView>(R.id.buttonAction)
        assertEquals(fragment.getString(R.string.scan_research), action.text.toString())
        assertFalse(capture.isEnabled)

        // The "research" action starts a second search over the whole database.
        action.click()
        // Checked without idling: the click sets the loading header and hides the sub-header at
        // once, and the same dialog then moves on to the result.
        assertEquals(fragment.getString(R.string.scan_loading), dialog.text(R.id.header))
        assertEquals(View.GONE, dialog.requireView().findViewById<View>(R.id.subHeader).visibility)
        fragment.waitForHeader(R.string.scan_success)
        assertEquals("Maria Garcia", dialog.text(R.id.profileName))
        assertEquals("VIP", dialog.text(R.id.ticket))

        // Cancelling the dialog acts like the back button and must have the same effect as the
        // action button: the dialog is gone and capture is enabled again.
        dialog.dialog!!.cancel() // back
        idle()
        assertNull(fragment.statusDialog())
        assertTrue(capture.isEnabled)
    }
}
