/*
 * Defines the two sides of the QR scanner screen. The presenter receives user actions and raw scan
 * text from the view, and the view exposes the display operations the presenter calls back. init
 * must come first, since it supplies the parent scanner listener, the event id and the face-scan
 * flag that the later calls depend on.
 */
package com.sollelia.presentation.fragments.qrscanner

import com.sollelia.data.repository.scan.ScanRepository
import com.sollelia.presentation.activity.scanner.ScannerContract
import com.sollelia.presentation.base.IBasePresenter
import com.sollelia.presentation.base.IBaseView
import com.sollelia.presentation.dialogs.scanStatusDialog.enums.ScanStatusError

interface QrScannerContract {
    interface PresenterContract: IBasePresenter<ViewContract>{
        fun init(listener: ScannerContract.ScannerParent, eventId: Long, faceScanEnabled: Boolean)
        fun onSwitchToggled(isChecked: Boolean)
        fun onStatusClosed()
        fun onCloseClicked()
        fun handleQrScanResult(scanResult: String?)
        fun onFlashClicked()
        fun onFaceScanClicked()
    }

    interface ViewContract: IBaseView {
        fun showStatusDialog()
        fun showQrNonValidMessage()
        fun showNoInternetErrorToast()
        fun showHintDialogToScanQrTicket()
        fun initFaceScanEnabled(faceScanEnabled: Boolean)
        /**
         * user defaults to null, so an error can be reported when no scanned user model is
         * available.
         */
        fun onScanError(statusError: ScanStatusError, user: ScanRepository.IScanUserModel? = null)
        fun onScanSuccess(user: ScanRepository.IScanUserModel)
        fun initSwitch(isChecked: Boolean)
        fun setFlashActive(isActive: Boolean)
    }
}
