/*
 * Hosts the camera preview, forwards button clicks and captured pictures to the Koin-injected
 * presenter, and carries out the presenter's commands. A snapshot from CameraView reaches
 * cameraListener, is turned into a bitmap and goes to presenter.onPictureTaken. The status dialog
 * is shown as a child fragment, and its callbacks onResearch and onStatusClosed route back to the
 * presenter. Views are looked up by id through requireView on every call, so every view command is
 * only valid between onViewCreated and onDestroyView.
 */
package com.sollelia.presentation.fragments.facescan.impl

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import com.sollelia.R
import com.sollelia.data.repository.scan.ScanRepository
import com.sollelia.presentation.activity.scanner.ScannerContract
import com.sollelia.presentation.base.BaseFragment
import com.sollelia.presentation.dialogs.scanStatusDialog.ScanStatusContract
import com.sollelia.presentation.dialogs.scanStatusDialog.enums.ScanStatusError
import com.sollelia.presentation.dialogs.scanStatusDialog.impl.ScanStatusDialog
import com.sollelia.presentation.fragments.facescan.FaceScanContract
import com.sollelia.presentation.fragments.facescan.impl.blink.BlinkView
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.controls.Flash
import org.koin.android.ext.android.inject

class FaceScanFragment : BaseFragment<FaceScanContract.PresenterContract>(),
    FaceScanContract.ViewContract, ScanStatusContract.ScanStatusParent {
    override val presenter: FaceScanContract.PresenterContract
        by inject()

    /**
     * The setter reaches the view through requireView, so assigning outside the view's lifetime
     * throws. The presenter sets false when it accepts a picture and true when the dialog closes.
     */
    override var captureButtonEnabled: Boolean = true
        set(value) {
            field = value
            requireView().findViewById<ImageButton>(R.id.buttonCapture).isEnabled = value
        }

    /**
     * Kept as a field so the same instance can be removed in onDestroyView.
     */
    private val cameraListener = object : CameraListener() {
        override fun onPictureTaken(result: PictureResult) {
            // The bitmap handed over may be null, and the presenter ignores a null bitmap.
            result.toBitmap { presenter.onPictureTaken(it) }
        }
    }

    /**
     * Set while the status dialog is shown; when it is null, scan results from the presenter are
     * dropped.
     */
    private var statusDialog: ScanStatusContract.ScanStatusView? = null

    override var scope: String = "face_scan_scope"

    override fun onInitPresenter() {
        presenter.view = this
        // arguments!! throws if the fragment was not built with its arguments set, as newInstance
        // does; the activity cast throws if the host does not implement ScannerParent.
        presenter.init(activity as ScannerContract.ScannerParent, arguments!!.getLong(EVENT_ID_KEY))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_face_camera, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // requireView already works here because onCreateView returned the inflated layout.
        initViews()
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<CameraView>(R.id.camera)
            .setLifecycleOwner(viewLifecycleOwner)
        requireView().findViewById<CameraView>(R.id.camera).addCameraListener(cameraListener)
    }

    private fun initViews() {
        requireView().findViewById<ImageButton>(R.id.buttonCapture)
            .setOnClickListener { presenter.onCaptureClicked() }
        requireView().findViewById<ImageButton>(R.id.buttonFlash)
            .setOnClickListener { presenter.onFlashClicked() }
        requireView().findViewById<ImageButton>(R.id.buttonScanQr)
            .setOnClickListener { presenter.onScanQrClicked() }
        requireView().findViewById<ImageButton>(R.id.buttonCancel)
            .setOnClickListener { presenter.onCloseClicked() }
    }

    override fun onDestroyView() {
        // This runs before super while the view still exists; after super, requireView would
        // throw.
        requireView().findViewById<CameraView>(R.id.camera).removeCameraListener(cameraListener)
        // Dropping the reference keeps late results from reaching a dialog that belongs to a
        // destroyed view.
        statusDialog = null
        super.onDestroyView()
    }

    override fun setFlashActive(isActive: Boolean) {
        when (isActive) {
            true -> {
                // TORCH keeps the light on during the preview instead of firing only at capture.
                requireView().findViewById<CameraView>(R.id.camera).flash = Flash.TORCH
                requireView().findViewById<ImageButton>(R.id.buttonFlash)
                    .setImageResource(R.drawable.ic_camera_flash_on)
            }
            false -> {
                requireView().findViewById<CameraView>(R.id.camera).flash = Flash.OFF
                requireView().findViewById<ImageButton>(R.id.buttonFlash)
                    .setImageResource(R.drawable.ic_camera_flash_off)
            }
        }
    }

    override fun takePicture() {
        // A snapshot is taken from the preview stream rather than as a full sensor capture.
        requireView().findViewById<CameraView>(R.id.camera).takePictureSnapshot()
    }

    override fun blink() {
        requireView().findViewById<BlinkView>(R.id.blinkView).blink()
    }

    override fun showStatusDialog() {
        val dialog: ScanStatusDialog = ScanStatusDialog.newInstance()
        // The dialog is shown through childFragmentManager, so it is tied to this fragment.
        dialog.show(childFragmentManager, SCAN_STATUS_DIALOG)
        statusDialog = dialog
    }

    override fun onScanSuccess(user: ScanRepository.IScanUserModel) {
        // The safe call silently drops the result once the dialog has been closed.
        statusDialog?.handleScanSuccess(user)
    }

    override fun onScanError(statusError: ScanStatusError, user: ScanRepository.IScanUserModel?) {
        statusDialog?.handleScanError(statusError, user)
    }

    /**
     * Callback from the status dialog asking for a retry.
     */
    override fun onResearch() {
        presenter.onResearch()
    }

    override fun onStatusClosed() {
        presenter.onStatusDialogClosed()
        // The presenter is notified first, then the reference is cleared so further results are
        // ignored.
        statusDialog = null
    }

    companion object {
        private const val SCAN_STATUS_DIALOG = "scan_status_dialog"
        private const val EVENT_ID_KEY = "key_event_id"

        /**
         * The event id stored here is read back in onInitPresenter.
         */
        fun newInstance(eventId: Long) = FaceScanFragment().apply {
            val args = Bundle()
            args.putLong(EVENT_ID_KEY, eventId)
            arguments = args
        }
    }
}
