/*
 * Declares three event-entry checks: a ticket QR code, a profile id and a face photo, each checked
 * against an event id. Each check answers with a Single that emits one result. Every result pairs
 * a status enum, decoded from a numeric code, with an optional user whose name, surname, city and
 * type are non-null while the image may be absent.
 */
package com.sollelia.data.repository.scan

import com.sollelia.data.repository.scan.enums.FaceScanStatus
import com.sollelia.data.repository.scan.enums.QrProfileScanStatus
import com.sollelia.data.repository.scan.enums.QrTicketScanStatus
import io.reactivex.Single
import java.io.File

interface ScanRepository {

    fun checkQrTicket(qrCode: String, eventId: Long): Single<IScanQrTicketResultModel>

    fun checkQrProfile(profileId: String, eventId: Long): Single<IScanQrProfileResultModel>

    fun checkFace(image: File, eventId: Long, afterFailedRequest: Boolean): Single<IScanFaceResultModel>

    interface IScanQrTicketResultModel {
        val status: QrTicketScanStatus
        val user: IScanUserModel?
    }

    interface IScanQrProfileResultModel {
        val status: QrProfileScanStatus
        val user: IScanUserModel?
    }

    interface IScanFaceResultModel {
        val status: FaceScanStatus
        val user: IScanUserModel?
    }

    interface IScanUserModel {
        val name: String
        val surname: String
        val image: String?
        val city: String
        val type: String
    }

}
