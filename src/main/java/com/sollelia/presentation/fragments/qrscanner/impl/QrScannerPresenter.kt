/*
 * Runs the QR scanner screen: scanned text is sorted into a profile link, a ticket code or invalid
 * text, checked against the current event through ScanRepository, and the outcome is passed to the
 * view with a confirm or error tone. init must run before the listener-based callbacks, because
 * the listener is lateinit. Only one check runs at a time: handleQrScanResult ignores scans while
 * dataRequestDisposable reports not disposed, and onStatusClosed and onStop dispose it. The tone
 * generator is created in onStart and released in onStop.
 */
package com.sollelia.presentation.fragments.qrscanner.impl

import android.media.AudioManager
import android.media.ToneGenerator
import com.sollelia.R
import com.sollelia.core.UserPreferences
import com.sollelia.data.repository.scan.ScanRepository
import com.sollelia.data.repository.scan.enums.QrProfileScanStatus
import com.sollelia.data.repository.scan.enums.QrTicketScanStatus
import com.sollelia.presentation.activity.scanner.ScannerContract
import com.sollelia.presentation.base.BasePresenter
import com.sollelia.presentation.dialogs.scanStatusDialog.enums.ScanStatusError
import com.sollelia.presentation.fragments.qrscanner.QrScannerContract
import com.sollelia.utils.Utils
import io.reactivex.disposables.Disposable
import ru.terrakok.cicerone.Router

class QrScannerPresenter(
    router: Router,
    private val scanRepository: ScanRepository
) : BasePresenter<QrScannerContract.ViewContract>(router),
    QrScannerContract.PresenterContract {

    companion object {
        /**
         * Matched with contains, so text holding "profiles" anywhere is taken as a profile scan;
         * parseUserId then needs the "/profiles/" form.
         */
        private const val PROFILE_TAG: String = "profiles"
        /**
         * Tone length in milliseconds, as ToneGenerator.startTone takes it.
         */
        private const val TONE_DURATION = 500
    }

    override lateinit var view: QrScannerContract.ViewContract
    private lateinit var listener: ScannerContract.ScannerParent
    /**
     * Kept here rather than in the view, so onStart can reapply the flash state each time the
     * screen starts.
     */
    private var isFlashActive = false
    private var mToneGenerator: ToneGenerator? = null

    /**
     * Zero stands for no event; isValidScanResult then blocks every repository request.
     */
    private var eventId: Long = 0
    private var faceScanEnabled: Boolean = false
    private var dataRequestDisposable: Disposable? = null
    /**
     * Cycles through 0, 1 and 2 to choose between the hint dialog and the hint toast.
     */
    private var countToShowToastAboutQr = 0

    override fun onFaceScanClicked() {
        listener.requestOpenFaceScanner()
    }

    /**
     * Must be called before onFaceScanClicked or onCloseClicked, or reading the lateinit listener
     * throws UninitializedPropertyAccessException.
     */
    override fun init(listener: ScannerContract.ScannerParent, eventId: Long, faceScanEnabled: Boolean) {
        this.listener = listener
        this.eventId = eventId
        this.faceScanEnabled = faceScanEnabled
    }

    override fun onStart() {
        // Created in onStart and released in onStop, so the tone generator exists only while the
        // screen is started.
        mToneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)
        view.initSwitch(UserPreferences.isNeedScanVisitorBadges())
        view.setFlashActive(isFlashActive)
        view.initFaceScanEnabled(faceScanEnabled)
    }

    override fun onStop() {
        mToneGenerator?.release()
        dataRequestDisposable?.dispose()
        super.onStop()
    }

    override fun onFlashClicked() {
        isFlashActive = !isFlashActive
        view.setFlashActive(isFlashActive)
    }

    override fun onCloseClicked() {
        listener.requestClose()
    }

    override fun onSwitchToggled(isChecked: Boolean) {
        UserPreferences.setNeedScanVisitorBadges(isChecked)
    }

    override fun handleQrScanResult(scanResult: String?) {
        // A subscription that is still live means a check is in progress, so the new scan is
        // dropped without any message.
        dataRequestDisposable?.let {
            if (!it.isDisposed) {
                return
            }
        }
        if (scanResult.isNullOrBlank()) {
            view.showQrNonValidMessage()
            return
        }
        when (checkTypeOfScanResult(scanResult)) {
            ScanResultType.PROFILE -> handleScanProfileResult(scanResult)
            ScanResultType.TICKET -> handleScanTicketResult(scanResult)
            ScanResultType.NON_VALID -> {
                view.showQrNonValidMessage()
            }
        }
    }

    override fun onStatusClosed() {
        dataRequestDisposable?.dispose()
    }

    private enum class ScanResultType {
        TICKET,
        PROFILE,
        NON_VALID
    }

    /**
     * The profile test runs first, so a 20-character lowercase code that happens to contain
     * "profiles" is handled as a profile, not a ticket.
     */
    private fun checkTypeOfScanResult(scanResult: String): ScanResultType = when {
        scanResult.contains(PROFILE_TAG) -> ScanResultType.PROFILE
        isTicketCodeValid(scanResult) -> ScanResultType.TICKET
        else -> ScanResultType.NON_VALID
    }

    private fun handleScanProfileResult(scanResult: String) {
        if (!Utils.isOnline()) {
            view.showNoInternetErrorToast()
            return
        }
        // With badge scanning switched off, a profile scan sends no request and only shows the
        // hint.
        if (UserPreferences.isNeedScanVisitorBadges()) {
            val userId = parseUserId(scanResult)
            // A text without the "/profiles/" segment holds no user id to check.
            if (userId == null) {
                view.showQrNonValidMessage()
                return
            }
            if (isValidScanResult(userId)) {
                view.showStatusDialog()
                // Any error from the stream is shown as ERROR_UNKNOWN, with no user attached.
                dataRequestDisposable = scanRepository
                    .checkQrProfile(userId, eventId)
                    .subscribe(
                        { response -> handleCheckProfileResult(response) },
                        { error -> view.onScanError(ScanStatusError.ERROR_UNKNOWN) }
                    )
            }
        } else if (isValidScanResult(scanResult)) {
            showMessageAboutScanProfile()
        }
    }

    private fun handleScanTicketResult(scanResult: String) {
        if (!Utils.isOnline()) {
            view.showNoInternetErrorToast()
            return
        }
        if (isValidScanResult(scanResult)) {
            view.showStatusDialog()
            // The raw scanned text is sent as the ticket code, because isTicketCodeValid has
            // already checked its form.
            dataRequestDisposable = scanRepository
                .checkQrTicket(scanResult, eventId)
                .subscribe(
                    { response -> handleCheckTicketResult(response) },
                    { error -> view.onScanError(ScanStatusError.ERROR_UNKNOWN) }
                )
        }
    }

    /**
     * SUCCESS expects a non-null user, since the !! throws otherwise. Each other status maps to
     * the ScanStatusError of the same name, unlisted ones fall back to ERROR_UNKNOWN, and every
     * non-success case plays the error tone.
     */
    private fun handleCheckProfileResult(result: ScanRepository.IScanQrProfileResultModel) {
        if (result.status == QrProfileScanStatus.SUCCESS) {
            view.onScanSuccess(result.user!!)
            playSuccessSound()
        } else {
            when (result.status) {
                QrProfileScanStatus.AUTH_ERROR -> view.onScanError(ScanStatusError.AUTH_ERROR, result.user)
                QrProfileScanStatus.USER_NOT_FOUND -> view.onScanError(ScanStatusError.USER_NOT_FOUND, result.user)
                QrProfileScanStatus.EVENT_NOT_FOUND -> view.onScanError(ScanStatusError.EVENT_NOT_FOUND, result.user)
                QrProfileScanStatus.USER_NOT_EXIST_ON_EVENT -> view.onScanError(ScanStatusError.USER_NOT_EXIST_ON_EVENT, result.user)
                QrProfileScanStatus.ERROR_UNKNOWN -> view.onScanError(ScanStatusError.ERROR_UNKNOWN, result.user)
                else -> view.onScanError(ScanStatusError.ERROR_UNKNOWN, result.user)
            }
            playErrorSound()
        }
    }

    /**
     * Works like handleCheckProfileResult, except that MISSING_PERMISSION maps to PERMISSION_ERROR
     * and the other statuses keep their names.
     */
    private fun handleCheckTicketResult(result: ScanRepository.IScanQrTicketResultModel) {
        if (result.status == QrTicketScanStatus.SUCCESS) {
            view.onScanSuccess(result.user!!)
            playSuccessSound()
        } else {
            when (result.status) {
                QrTicketScanStatus.AUTH_ERROR -> view.onScanError(ScanStatusError.AUTH_ERROR, result.user)
                QrTicketScanStatus.ALREADY_ENTERED -> view.onScanError(ScanStatusError.ALREADY_ENTERED, result.user)
                QrTicketScanStatus.MISSING_PERMISSION -> view.onScanError(ScanStatusError.PERMISSION_ERROR, result.user)
                QrTicketScanStatus.TICKET_NOT_FOUND -> view.onScanError(ScanStatusError.TICKET_NOT_FOUND, result.user)
                QrTicketScanStatus.TICKET_NOT_PAID -> view.onScanError(ScanStatusError.TICKET_NOT_PAID, result.user)
                QrTicketScanStatus.TICKET_DELETED -> view.onScanError(ScanStatusError.TICKET_DELETED, result.user)
                QrTicketScanStatus.BAD_TICKET -> view.onScanError(ScanStatusError.BAD_TICKET, result.user)
                QrTicketScanStatus.SYSTEM_ERROR -> view.onScanError(ScanStatusError.SYSTEM_ERROR, result.user)
                QrTicketScanStatus.ERROR_UNKNOWN -> view.onScanError(ScanStatusError.ERROR_UNKNOWN, result.user)
                else -> view.onScanError(ScanStatusError.ERROR_UNKNOWN, result.user)
            }
            playErrorSound()
        }
    }

    /**
     * Over repeated calls the counter runs 0, 1, 2, 3, so calls 1, 4, 7 and so on show the dialog
     * and the calls between them show the toast. The count lives only as long as this presenter.
     */
    private fun showMessageAboutScanProfile() {
        if (countToShowToastAboutQr > 2) {
            countToShowToastAboutQr = 0
        }
        if (countToShowToastAboutQr == 0) {
            view.showHintDialogToScanQrTicket()
        } else {
            view.showToast(R.string.hint_about_scan_qr_code_above_to_register_visitor)
        }
        countToShowToastAboutQr += 1
    }

    // Takes the part of the scanned link that follows the "/profiles/" segment, or null without it
    private fun parseUserId(displayContents: String): String? {
        val indexOfIdBegin = displayContents.lastIndexOf("/${PROFILE_TAG}/")
        if (indexOfIdBegin < 0) return null
        // With "a/profiles/42" the index is 1, removing the segment gives "a42", and substring(1)
        // returns "42".
        val substring = displayContents.replace("/${PROFILE_TAG}/", "")
        return substring.substring(indexOfIdBegin)
    }

    /**
     * The result depends only on eventId being non-zero; the passed text is not examined. When it
     * is false, the callers show nothing.
     */
    private fun isValidScanResult(ticketCode: String): Boolean {
        return eventId != 0L
    }

    private fun isTicketCodeValid(code: String): Boolean {
        // Accepts exactly 20 characters, each a lowercase letter or a digit. For example, a code
        // holding one uppercase letter fails the next check.
        if (code.length != 20) return false
        if (code.toCharArray().any { !it.isLowerCase() && !it.isDigit() }) return false
        if (code.toCharArray().any { !it.isLetterOrDigit() }) return false
        return true
    }

    private fun playErrorSound() {
        // The ?. makes the tone a no-op when no generator exists, such as before onStart.
        mToneGenerator?.startTone(ToneGenerator.TONE_SUP_ERROR, TONE_DURATION)
    }

    private fun playSuccessSound() {
        mToneGenerator?.startTone(ToneGenerator.TONE_SUP_CONFIRM, TONE_DURATION)
    }
}
