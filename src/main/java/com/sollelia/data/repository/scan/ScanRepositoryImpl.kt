/*
 * Implements the scan checks by calling the scan service and turning each raw response into the
 * repository's models. All three calls take the same path. The request goes out, and its status
 * code is mapped through the matching enum. A nested user is copied if one is present. The chain
 * is then subscribed via subscribeOnApi and observed via observeOnUI, so callers get one ready
 * result.
 */
package com.sollelia.data.repository.scan

import com.sollelia.data.repository.scan.enums.FaceScanStatus
import com.sollelia.data.repository.scan.enums.QrProfileScanStatus
import com.sollelia.data.repository.scan.enums.QrTicketScanStatus
import com.sollelia.data.repository.scan.models.ScanFaceResultModel
import com.sollelia.data.repository.scan.models.ScanQrProfileResultModel
import com.sollelia.data.repository.scan.models.ScanQrTicketResultModel
import com.sollelia.data.repository.scan.models.ScanUserModel
import com.sollelia.data.services.ScanService
import com.sollelia.utils.observeOnUI
import com.sollelia.utils.subscribeOnApi
import io.reactivex.Single
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

@Suppress("unused")
class ScanRepositoryImpl(private val api: ScanService) : ScanRepository {

    override fun checkQrTicket(qrCode: String, eventId: Long): Single<ScanRepository.IScanQrTicketResultModel> {
        return api.checkQrTicket(qrCode, eventId)
                .map {
                    val status = QrTicketScanStatus.ofStatusCode(it.statusCode)
                    // A missing user stays null. Inside a present user, each missing first name,
                    // last name, city or type becomes an empty string so ScanUserModel's non-null
                    // fields hold. The avatar is passed through unchanged and may be null.
                    val user = it.userResponse?.run { ScanUserModel(firstName ?: "", lastName ?: "", avatar, city ?: "", type ?: "") }
                    ScanQrTicketResultModel(status, user)
                }
                .subscribeOnApi()
                .observeOnUI() as Single<ScanRepository.IScanQrTicketResultModel>
    }

    override fun checkQrProfile(profileId: String, eventId: Long): Single<ScanRepository.IScanQrProfileResultModel> {
        return api.checkQrProfile(profileId, eventId)
                .map {
                    val status = QrProfileScanStatus.ofStatusCode(it.statusCode)
                    val user = it.userResponse?.run { ScanUserModel(firstName ?: "", lastName ?: "", avatar, city ?: "", type ?: "") }
                    ScanQrProfileResultModel(status, user)
                }
                .subscribeOnApi()
                .observeOnUI() as Single<ScanRepository.IScanQrProfileResultModel>
    }

    override fun checkFace(image: File, eventId: Long, afterFailedRequest: Boolean): Single<ScanRepository.IScanFaceResultModel> {
        // When the check follows a failed request, the service receives "all" for this argument;
        // otherwise it receives null.
        val afterReq = if (afterFailedRequest) "all" else null
        val requestFile = RequestBody.create(MediaType.parse("image/*"), image)
        val body = MultipartBody.Part.createFormData("file", image.name, requestFile)
        return api.checkFaceScan(body, afterReq, eventId)
                .map {
                    val status = FaceScanStatus.ofStatusCode(it.statusCode)
                    val user = it.userResponse?.run { ScanUserModel(firstName ?: "", lastName ?: "", avatar, city ?: "", type ?: "") }
                    ScanFaceResultModel(status, user)
                }
                .subscribeOnApi()
                .observeOnUI() as Single<ScanRepository.IScanFaceResultModel>
    }

}
