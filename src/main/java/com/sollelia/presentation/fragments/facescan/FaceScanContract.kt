/*
 * Defines the view and presenter pair for the face scan screen. The presenter receives button
 * clicks and the captured bitmap. It drives the view through flash, picture taking, the blink
 * effect, the status dialog and the final success or error result. init must be given the parent
 * listener and the event id before the click handlers run.
 */
package com.sollelia.presentation.fragments.facescan

import android.graphics.Bitmap
import com.sollelia.data.repository.scan.ScanRepository
import com.sollelia.presentation.activity.scanner.ScannerContract
import com.sollelia.presentation.base.IBasePresenter
import com.sollelia.presentation.base.IBaseView
import com.sollelia.presentation.dialogs.scanStatusDialog.enums.ScanStatusError

interface FaceScanContract {
    interface ViewContract : IBaseView {
        var captureButtonEnabled: Boolean

        fun setFlashActive(isActive: Boolean)
        fun takePicture()
        fun blink()
        fun showStatusDialog()
        fun onScanSuccess(user: ScanRepository.IScanUserModel)
        fun onScanError(statusError: ScanStatusError, user: ScanRepository.IScanUserModel?)
    }

    interface PresenterContract : IBasePresenter<ViewContract> {
        fun init(listener: ScannerContract.ScannerParent, eventId: Long)
        fun onPictureTaken(bitmap: Bitmap?)
        fun onCloseClicked()
        fun onCaptureClicked()
        fun onFlashClicked()
        fun onScanQrClicked()
        /**
         * In the presenter this re-uploads the saved temp file with afterFailedRequest set to
         * true, without taking a new picture.
         */
        fun onResearch()
        fun onStatusDialogClosed()
    }
}
