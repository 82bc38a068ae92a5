/*
 * Turns scan results into dialog state and routes the dialog's button and cancel back to the
 * parent. lastError records the most recent failure, so the action button knows whether to
 * re-search (FACE_NOT_RECOGNIZED) or to close; a success clears it. The listener is lateinit, so
 * init must run before onActionClicked or onCancel. The view must also be assigned before any
 * method that touches it, or the lateinit access throws UninitializedPropertyAccessException.
 */
package com.sollelia.presentation.dialogs.scanStatusDialog.impl

import com.sollelia.R
import com.sollelia.data.repository.scan.ScanRepository
import com.sollelia.presentation.base.BasePresenter
import com.sollelia.presentation.dialogs.scanStatusDialog.ScanStatusContract.PresenterContract
import com.sollelia.presentation.dialogs.scanStatusDialog.ScanStatusContract.ScanStatusParent
import com.sollelia.presentation.dialogs.scanStatusDialog.ScanStatusContract.ViewContract
import com.sollelia.presentation.dialogs.scanStatusDialog.enums.ScanStatusError

import ru.terrakok.cicerone.Router

class ScanStatusPresenter(router: Router)
    : BasePresenter<ViewContract>(router),
    PresenterContract {

    /**
     * Assigned by the dialog in initPresenter. Reading it before that point throws.
     */
    override lateinit var view: ViewContract

    /**
     * Null both before any result and after a success. In both cases the button closes the dialog.
     */
    private var lastError: ScanStatusError? = null

    private lateinit var listener: ScanStatusParent

    override fun init(listener: ScanStatusParent) {
        this.listener = listener
    }

    override fun onStart() {
        // Begins in the loading state until a success or error arrives.
        view.setLoading()
    }

    override fun onActionClicked() {
        // Example: after FACE_NOT_RECOGNIZED, a click asks the parent to search again and shows
        // loading. lastError stays FACE_NOT_RECOGNIZED until the next result, so another click
        // before that result re-searches again.
        when (lastError) {
            ScanStatusError.FACE_NOT_RECOGNIZED -> {
                listener.onResearch()
                view.setLoading()
            }
            else -> {
                // Covers every other error and also null. The parent is told first, then the
                // dialog dismisses itself; because dismiss skips onCancel, onStatusClosed fires
                // once.
                listener.onStatusClosed()
                view.requestClose()
            }
        }
    }

    override fun onScanSuccess(user: ScanRepository.IScanUserModel) {
        // Cleared so that a success following a re-search closes the dialog on click instead of
        // searching again.
        lastError = null
        view.onSuccess()
        view.setHeaderText(R.string.scan_success)
        view.setActionButtonText(R.string.scan_close)

        // The name and surname are joined with one space, so "Jo" and "Doe" give "Jo Doe". The
        // image may be null.
        view.setProfile(user.name + " " + user.surname, user.image, user.city, user.type)
    }

    override fun onScanError(error: ScanStatusError, user: ScanRepository.IScanUserModel?) {
        // Error colours and the visible button are applied first, and each branch then sets only
        // the texts. lastError is stored before branching, so onActionClicked sees this error.
        view.onError()
        lastError = error
        when (error) {
            ScanStatusError.PERMISSION_ERROR -> {
                view.setHeaderText(R.string.scan_permission_error)
                view.setActionButtonText(R.string.scan_close)
            }
            ScanStatusError.AUTH_ERROR -> {
                view.setHeaderText(R.string.scan_auth_error)
                view.setActionButtonText(R.string.scan_close)
            }
            ScanStatusError.NOT_APPROVED -> {
                view.setHeaderText(R.string.scan_not_approved)
                view.setActionButtonText(R.string.scan_close)
            }
            // The only branch that shows a sub-header and labels the button for a re-search. Every
            // other branch labels it to close.
            ScanStatusError.FACE_NOT_RECOGNIZED -> {
                view.setHeaderText(R.string.scan_user_not_found)
                view.setSubHeaderText(R.string.scan_search_whole_database)
                view.setActionButtonText(R.string.scan_research)
            }
            ScanStatusError.FACE_IMAGE_BLURRY -> {
                view.setHeaderText(R.string.scan_blurry_image)
                view.setActionButtonText(R.string.scan_close)
            }
            ScanStatusError.IMAGE_NO_FACES -> {
                view.setHeaderText(R.string.scan_no_faces)
                view.setActionButtonText(R.string.scan_close)
            }
            ScanStatusError.USER_NOT_FOUND -> {
                view.setHeaderText(R.string.user_not_found)
                view.setActionButtonText(R.string.scan_close)
            }
            ScanStatusError.EVENT_NOT_FOUND -> {
                view.setHeaderText(R.string.scan_event_not_found)
                view.setActionButtonText(R.string.scan_close)
            }
            ScanStatusError.USER_NOT_EXIST_ON_EVENT -> {
                view.setHeaderText(R.string.scan_user_not_exist_on_event)
                view.setActionButtonText(R.string.scan_close)
            }
            ScanStatusError.ALREADY_ENTERED -> {
                view.setHeaderText(R.string.scan_user_already_entered)
                view.setActionButtonText(R.string.scan_close)
            }
            ScanStatusError.TICKET_NOT_FOUND -> {
                view.setHeaderText(R.string.scan_ticket_not_found)
                view.setActionButtonText(R.string.scan_close)
            }
            ScanStatusError.TICKET_NOT_PAID -> {
                view.setHeaderText(R.string.scan_ticket_not_paid)
                view.setActionButtonText(R.string.scan_close)
            }
            ScanStatusError.TICKET_DELETED -> {
                view.setHeaderText(R.string.scan_ticket_deleted)
                view.setActionButtonText(R.string.scan_close)
            }
            ScanStatusError.BAD_TICKET -> {
                view.setHeaderText(R.string.scan_bad_ticket)
                view.setActionButtonText(R.string.scan_close)
            }
            ScanStatusError.SYSTEM_ERROR -> {
                view.setHeaderText(R.string.scan_system_error)
                view.setActionButtonText(R.string.scan_close)
            }
            ScanStatusError.EVENT_NO_PEOPLE -> {
                view.setHeaderText(R.string.scan_event_no_people)
                view.setActionButtonText(R.string.scan_close)
            }
            ScanStatusError.ERROR_UNKNOWN -> {
                view.setHeaderText(R.string.scan_error_unknown)
                view.setActionButtonText(R.string.scan_close)
            }
        }

        // A user is shown under the error only when one is supplied. Otherwise the profile block
        // keeps its current visibility, which is hidden after setLoading.
        if (user != null) view.setProfile(user.name + " " + user.surname, user.image, user.city, user.type)

    }

    override fun onCancel() {
        // Reports the closure without calling requestClose, because the cancel itself is closing
        // the dialog.
        listener.onStatusClosed()
    }
}
