/*
 * Defines the scanner screen's MVP contract: the presenter takes event data and open or close
 * requests, and tells the view which scanner fragment to show or when to close.
 */
package com.sollelia.presentation.activity.scanner

import com.sollelia.presentation.base.IBasePresenter
import com.sollelia.presentation.base.IBaseView

interface ScannerContract {

    interface ViewContract : IBaseView, ScannerParent {
        fun showQrScanner(eventId: Long, faceScanEnabled: Boolean)
        fun showFaceScanner(eventId: Long)
        fun close()
    }

    interface PresenterContract : IBasePresenter<ViewContract> {
        fun init(eventId: Long, eventTime: Long, supportsFaceScan: Boolean)
        fun onOpenQrScannerRequested()
        fun onOpenFaceScannerRequested()
        fun onCloseRequested()
    }

    /**
     * These are requests the view accepts and passes on to the presenter instead of acting on them
     * itself.
     */
    interface ScannerParent {
        fun requestOpenQrScanner()
        fun requestOpenFaceScanner()
        fun requestClose()
    }

}
