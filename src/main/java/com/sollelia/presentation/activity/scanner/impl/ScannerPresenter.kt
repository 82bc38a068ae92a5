/*
 * Keeps the scanner screen's launch data and turns open and close requests into view calls. It
 * starts on the QR scanner and allows the face scanner only when the event supports it.
 */
package com.sollelia.presentation.activity.scanner.impl

import com.sollelia.app.objects.Const
import com.sollelia.presentation.activity.scanner.ScannerContract
import com.sollelia.presentation.base.BasePresenter

import ru.terrakok.cicerone.Router

class ScannerPresenter(router: Router)
    : BasePresenter<ScannerContract.ViewContract>(router), ScannerContract.PresenterContract {

    override lateinit var view: ScannerContract.ViewContract
    /**
     * Holds Const.NOT_VALID_VALUE until init runs, so init must come before any open request.
     */
    private var eventId: Long = Const.NOT_VALID_VALUE
    private var eventTime: Long = 0L
    private var supportsFaceScan: Boolean = false

    override fun init(eventId: Long, eventTime: Long, supportsFaceScan: Boolean) {
        this.eventId = eventId
        this.eventTime = eventTime
        this.supportsFaceScan = supportsFaceScan
    }

    override fun onStart() {
        onOpenQrScannerRequested()
    }

    override fun onOpenQrScannerRequested() {
        view.showQrScanner(eventId, supportsFaceScan)
    }

    override fun onOpenFaceScannerRequested() {
        // When the flag is false the request is dropped and the current fragment stays.
        if (supportsFaceScan) {
            view.showFaceScanner(eventId)
        }
    }

    override fun onCloseRequested() {
        view.close()
    }

}
