/*
 * MVP contract for a scan-result dialog. A host pushes each scan outcome through ScanStatusView.
 * The presenter turns outcomes, button clicks and cancels into calls on ViewContract's text,
 * colour-state and profile setters. ScanStatusParent is the host's side: it is asked to run the
 * search again, or told that the dialog has closed.
 */
package com.sollelia.presentation.dialogs.scanStatusDialog

import androidx.annotation.StringRes
import com.sollelia.data.repository.scan.ScanRepository
import com.sollelia.presentation.base.IBasePresenter
import com.sollelia.presentation.base.IBaseView
import com.sollelia.presentation.dialogs.scanStatusDialog.enums.ScanStatusError

interface ScanStatusContract {
    interface ViewContract : IBaseView, ScanStatusView {
        fun setHeaderText(@StringRes messageRes: Int)
        fun setSubHeaderText(@StringRes messageRes: Int)
        fun setActionButtonText(@StringRes messageRes: Int)
        fun setLoading()
        fun onSuccess()
        fun onError()
        fun setProfile(name: String, image: String?, city: String, ticketType: String)
        fun requestClose()
    }

    interface PresenterContract : IBasePresenter<ViewContract> {
        fun init(listener: ScanStatusParent)
        fun onActionClicked()
        fun onScanSuccess(user: ScanRepository.IScanUserModel)
        fun onScanError(error: ScanStatusError, user: ScanRepository.IScanUserModel?)
        fun onCancel()
    }

    interface ScanStatusParent {
        /**
         * The default does nothing, so a parent that never gets a re-search result only has to
         * implement onStatusClosed.
         */
        fun onResearch() = Unit
        fun onStatusClosed()
    }

    interface ScanStatusView {
        fun handleScanSuccess(user: ScanRepository.IScanUserModel)
        /**
         * The user is optional, so an error that has a matched user can still show that profile,
         * and one without a user passes nothing.
         */
        fun handleScanError(
            error: ScanStatusError,
            user: ScanRepository.IScanUserModel? = null
        )
    }

}
