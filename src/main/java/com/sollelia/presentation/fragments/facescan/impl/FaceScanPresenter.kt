/*
 * Runs the capture, save and upload flow for a face scan. A capture click asks the view for a
 * snapshot and a blink. The resulting bitmap is written as a JPEG to a temp file on the io
 * scheduler, and that file is then sent through repository.checkFace. The returned status is
 * mapped to success or to a ScanStatusError for the dialog. The two disposables block a new
 * picture while work is pending and are disposed in onStop. init must run before any click,
 * because listener is lateinit.
 */
package com.sollelia.presentation.fragments.facescan.impl

import android.graphics.Bitmap
import com.sollelia.app.objects.Const
import com.sollelia.data.files.FileManager
import com.sollelia.data.repository.scan.ScanRepository
import com.sollelia.data.repository.scan.enums.FaceScanStatus
import com.sollelia.presentation.activity.scanner.ScannerContract
import com.sollelia.presentation.base.BasePresenter
import com.sollelia.presentation.dialogs.scanStatusDialog.enums.ScanStatusError
import com.sollelia.presentation.fragments.facescan.FaceScanContract
import com.sollelia.utils.isActive
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import ru.terrakok.cicerone.Router

class FaceScanPresenter(
    router: Router,
    private val repository: ScanRepository,
    private val fileManager: FileManager
) :
    BasePresenter<FaceScanContract.ViewContract>(router), FaceScanContract.PresenterContract {
    override lateinit var view: FaceScanContract.ViewContract
    private lateinit var listener: ScannerContract.ScannerParent
    /**
     * Stays NOT_VALID_VALUE until init supplies the real id.
     */
    private var eventId: Long = Const.NOT_VALID_VALUE
    private var saveImageAction: Disposable? = null
    private var uploadImageAction: Disposable? = null
    /**
     * Kept across view restarts and reapplied in each onStart so the torch and icon match this
     * value.
     */
    private var isFlashActive = false

    override fun onStart() {
        view.setFlashActive(isFlashActive)
    }

    override fun onStop() {
        // Disposing stops pending work, so no results reach the view after the stop.
        saveImageAction?.dispose()
        uploadImageAction?.dispose()
        super.onStop()
    }

    override fun init(listener: ScannerContract.ScannerParent, eventId: Long) {
        this.listener = listener
        this.eventId = eventId
    }

    override fun onCaptureClicked() {
        view.takePicture()
        view.blink()
    }

    override fun onFlashClicked() {
        isFlashActive = !isFlashActive
        view.setFlashActive(isFlashActive)
    }

    override fun onScanQrClicked() {
        listener.requestOpenQrScanner()
    }

    override fun onCloseClicked() {
        listener.requestClose()
    }

    override fun onPictureTaken(bitmap: Bitmap?) {
        // Nothing is disabled yet, so ignoring a null bitmap leaves the capture button usable.
        if (bitmap == null) return
        // Drop the picture while a previous one is still being saved or uploaded
        when (saveImageAction?.isActive() == true || uploadImageAction?.isActive() == true) {
            // Recycling frees the pixel memory of the ignored frame at once.
            true -> bitmap.recycle()
            false -> {
                // The capture button stays disabled until onStatusDialogClosed re-enables it.
                view.captureButtonEnabled = false
                view.showStatusDialog()
                savePickedImage(bitmap)
            }
        }
    }

    override fun onResearch() {
        uploadImage(true)
    }

    override fun onStatusDialogClosed() {
        view.captureButtonEnabled = true
    }

    private fun savePickedImage(bitmap: Bitmap) {
        saveImageAction = Completable.fromAction {
            // uploadImage calls getScanTempFile again, so the save and upload steps meet through
            // that file.
            val file: File = fileManager.getScanTempFile()
            val fileStream: FileOutputStream = file.outputStream()
            // Quality 100 is the highest JPEG quality setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileStream)
            fileStream.close()
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Runs on the main thread after the write finishes; false marks the first attempt,
                // unlike the retry from onResearch.
                uploadImage(false)
            }) { e: Throwable ->
                view.showError(e.message)
            }
    }

    private fun uploadImage(afterFailedRequest: Boolean) {
        uploadImageAction =
            repository.checkFace(fileManager.getScanTempFile(), eventId, afterFailedRequest)
                .subscribe({ handleScanResult(it) })  { e: Throwable ->
                    view.showError(e.message)
                }
    }

    private fun handleScanResult(result: ScanRepository.IScanFaceResultModel) = when (result.status) {
        // An OK result must carry a user; the !! throws otherwise.
        FaceScanStatus.OK -> view.onScanSuccess(result.user!!)
        else -> view.onScanError(
            when (result.status) {
                // INVALID_INPUT and any status without its own branch are shown as ERROR_UNKNOWN.
                FaceScanStatus.INVALID_INPUT -> ScanStatusError.ERROR_UNKNOWN
                FaceScanStatus.PERMISSION_ERROR -> ScanStatusError.PERMISSION_ERROR
                FaceScanStatus.NOT_APPROVED -> ScanStatusError.NOT_APPROVED
                FaceScanStatus.NOT_RECOGNIZED -> ScanStatusError.FACE_NOT_RECOGNIZED
                FaceScanStatus.IMAGE_BLURRY -> ScanStatusError.FACE_IMAGE_BLURRY
                FaceScanStatus.NO_FACES -> ScanStatusError.IMAGE_NO_FACES
                FaceScanStatus.EVENT_NO_PEOPLE -> ScanStatusError.EVENT_NO_PEOPLE
                FaceScanStatus.ERROR_UNKNOWN -> ScanStatusError.ERROR_UNKNOWN
                else -> ScanStatusError.ERROR_UNKNOWN
            },
            result.user
        )
    }
}
