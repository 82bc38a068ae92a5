/*
 * Hosts the camera QR scanner screen, forwarding each user action and decoded text to an injected
 * presenter and rendering whatever the presenter asks for. Arguments built by newInstance feed
 * presenter.init once the presenter has this fragment as its view. A CodeScanner built in
 * onViewCreated starts its preview in onResume and is released in onPause. Scan outcomes are
 * handed to the status dialog held in statusDialog until the view is destroyed.
 */
package com.sollelia.presentation.fragments.qrscanner.impl

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import com.budiyev.android.codescanner.AutoFocusMode
import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.DecodeCallback
import com.budiyev.android.codescanner.ErrorCallback
import com.budiyev.android.codescanner.ScanMode
import com.sollelia.R
import com.sollelia.data.repository.scan.ScanRepository
import com.sollelia.presentation.activity.scanner.ScannerContract
import com.sollelia.presentation.base.BaseFragment
import com.sollelia.presentation.dialogs.qrHintDialog.QrHintDialog
import com.sollelia.presentation.dialogs.scanStatusDialog.ScanStatusContract
import com.sollelia.presentation.dialogs.scanStatusDialog.enums.ScanStatusError
import com.sollelia.presentation.dialogs.scanStatusDialog.impl.ScanStatusDialog
import com.sollelia.presentation.fragments.qrscanner.QrScannerContract
import com.sollelia.utils.Utils

import kotlinx.android.synthetic.main.fragment_qr_scanner.view.*

import org.koin.android.ext.android.inject

class QrScannerFragment : BaseFragment<QrScannerContract.PresenterContract>(),
    QrScannerContract.ViewContract, ScanStatusContract.ScanStatusParent {
    override var scope: String = "qr_scanner_scope"
    companion object{
        private val TAG = QrScannerFragment::class.java.simpleName
        private const val EVENT_ID_KEY = "key_event_id"
        private const val FACE_SCAN_ENABLED_KEY = "key_face_scan_enabled"
        private const val DIALOG_SCAN_STATUS = "scan_status_dialog"
        private const val DIALOG_HINT = "hint"
        /**
         * eventId and faceScanEnabled are stored in the arguments bundle, so onInitPresenter can
         * read them back even after the fragment is recreated.
         */
        fun newInstance(eventId: Long, faceScanEnabled: Boolean): QrScannerFragment {
            val fragment = QrScannerFragment()
            fragment.arguments = Bundle().apply {
                putLong(EVENT_ID_KEY, eventId)
                putBoolean(FACE_SCAN_ENABLED_KEY, faceScanEnabled)
            }
            return fragment
        }
    }

    override val presenter: QrScannerContract.PresenterContract by inject()

    /**
     * The view is assigned before init, so it is already set while init runs. arguments!! throws
     * if the fragment was created without a bundle, and the cast throws if the host activity is
     * not a ScannerParent. Missing keys fall back to 0 and false.
     */
    override fun onInitPresenter() {
        presenter.view = this
        presenter.init(
            listener = activity as ScannerContract.ScannerParent,
            eventId = arguments!!.getLong(EVENT_ID_KEY, 0L),
            faceScanEnabled = arguments!!.getBoolean(FACE_SCAN_ENABLED_KEY, false)
        )
    }

    /**
     * Created in initScanner, so onResume and onPause rely on onViewCreated having run first, or
     * access throws UninitializedPropertyAccessException.
     */
    private lateinit var codeScanner: CodeScanner
    /**
     * Set only by showStatusDialog and cleared in onDestroyView. While it is null, the safe calls
     * in onScanSuccess and onScanError drop the result.
     */
    private var statusDialog: ScanStatusContract.ScanStatusView? = null

    override fun onResume() {
        super.onResume()
        codeScanner.startPreview()
    }

    /**
     * The camera is released before the superclass pause, and onResume starts the preview again.
     */
    override fun onPause() {
        codeScanner.releaseResources()
        super.onPause()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_qr_scanner, container, false)
    }

    /**
     * initViews runs before super.onViewCreated, so the scanner and listeners exist by the time
     * the base implementation runs.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initViews()
        super.onViewCreated(view, savedInstanceState)
    }

    private fun initViews() {
        initScanner()
        initButtonsListener()
    }

    private fun initScanner() {
        // Single scan mode stops after one decoded code, which is why a tap on the scanner view
        // restarts the preview for the next ticket.
        codeScanner = CodeScanner(context!!, requireView().scannerView).apply {
            camera = CodeScanner.CAMERA_BACK
            formats = CodeScanner.ALL_FORMATS
            autoFocusMode = AutoFocusMode.SAFE
            scanMode = ScanMode.SINGLE
            isAutoFocusEnabled = true
            isFlashEnabled = false
        }
        responseCallbacks()

        requireView().scannerView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                codeScanner.startPreview()
            }
        })

    }

    private fun initButtonsListener() {
        requireView().buttonCancel.setOnClickListener { presenter.onCloseClicked() }
        requireView().buttonFlash.setOnClickListener { presenter.onFlashClicked() }
        // Tapping the label flips the switch, which fires the checked-change listener below and so
        // reaches the presenter.
        requireView().tv_switch.setOnClickListener {
            requireView().switch_qr.isChecked = !requireView().switch_qr.isChecked
        }
        requireView().switch_qr.setOnCheckedChangeListener { _, isAllChecked ->
            presenter.onSwitchToggled(isAllChecked)
        }
        requireView().buttonFaceScan.setOnClickListener {
            presenter.onFaceScanClicked()
        }
    }

    /**
     * Setting isChecked also fires the checked-change listener when the value actually changes, so
     * the presenter then gets onSwitchToggled for a state it set itself.
     */
    override fun initSwitch(isChecked: Boolean) {
        requireView().switch_qr.isChecked = isChecked
    }

    override fun initFaceScanEnabled(faceScanEnabled: Boolean) {
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        requireView().buttonFaceScan.visibility = if (faceScanEnabled) View.VISIBLE else View.INVISIBLE
    }

    override fun onDestroyView() {
        statusDialog = null
        super.onDestroyView()
    }

    override fun setFlashActive(isActive: Boolean) {
        codeScanner.isFlashEnabled = isActive
        requireView().buttonFlash.setImageResource(
            if (isActive) R.drawable.ic_camera_flash_on
            else R.drawable.ic_camera_flash_off
        )
    }

    /**
     * Each call shows a new dialog under the same tag and replaces the stored reference, so later
     * results reach the newest dialog.
     */
    override fun showStatusDialog() {
        val dialog = ScanStatusDialog.newInstance()
        dialog.show(childFragmentManager, DIALOG_SCAN_STATUS)
        statusDialog = dialog
    }

    override fun onScanSuccess(user: ScanRepository.IScanUserModel) {
        statusDialog?.handleScanSuccess(user)
    }

    override fun onScanError(statusError: ScanStatusError, user: ScanRepository.IScanUserModel?){
        statusDialog?.handleScanError(statusError, user)
    }

    override fun showHintDialogToScanQrTicket(){
        QrHintDialog.newInstance().show(childFragmentManager, DIALOG_HINT)
    }

    override fun showQrNonValidMessage() {
        showMessage(getString(R.string.can_t_parse_url))
    }

    override fun showToast(resID: Int) {
        Utils.showToast(resID)
    }

    override fun showNoInternetErrorToast(){
        showToast(R.string.for_scanning_you_need_be_online)
    }

    override fun onStatusClosed() {
        presenter.onStatusClosed()
    }

    /**
     * Both scanner callbacks pass through Utils.runOnUI before they touch the presenter or show a
     * toast. The decoded text goes to handleQrScanResult unchanged.
     */
    private fun responseCallbacks() {
        codeScanner.decodeCallback = DecodeCallback {
            Utils.runOnUI {
                val rawResult = it.text
                Log.d("CameraActivityLog", "$rawResult")
                presenter.handleQrScanResult(rawResult)
            }
        }
        codeScanner.errorCallback = ErrorCallback {
            Utils.runOnUI {
                Utils.showToast("Camera initialization error: ${it.message}")
            }
        }
    }

    /**
     * If the dialog cannot attach to a window, BadTokenException is caught and the same message is
     * shown as a toast instead.
     */
    private fun showMessage(message: String) {
        try {
            val builder = AlertDialog.Builder(context)
            builder.setMessage(message)
            builder.setTitle(R.string.app_name)
            builder.setPositiveButton("OK") { dialog, which -> Utils.showToast("hi") }
            builder.setCancelable(true)
            builder.create().show()
        } catch (e: WindowManager.BadTokenException) {
            Log.e(TAG, "showMessage", e)
            Utils.showToast(message)
        }
    }

}
