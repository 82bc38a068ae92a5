/*
 * Data carriers implementing ScanRepository's interfaces. Each of the three scan results pairs its
 * own status enum (QR ticket, QR profile or face) with a nullable user. ScanUserModel holds that
 * user's name, surname, nullable image, city and type. As data classes they compare, hash and
 * print by value.
 */
package com.sollelia.data.repository.scan.models

import com.sollelia.data.repository.scan.ScanRepository
import com.sollelia.data.repository.scan.enums.FaceScanStatus
import com.sollelia.data.repository.scan.enums.QrProfileScanStatus
import com.sollelia.data.repository.scan.enums.QrTicketScanStatus

data class ScanQrTicketResultModel(
    override val status: QrTicketScanStatus,
    override val user: ScanRepository.IScanUserModel?
) : ScanRepository.IScanQrTicketResultModel

data class ScanQrProfileResultModel(
    override val status: QrProfileScanStatus,
    override val user: ScanRepository.IScanUserModel?
) : ScanRepository.IScanQrProfileResultModel

data class ScanFaceResultModel(
    override val status: FaceScanStatus,
    override val user: ScanRepository.IScanUserModel?
) : ScanRepository.IScanFaceResultModel

data class ScanUserModel(
    override val name: String,
    override val surname: String,
    override val image: String?,
    override val city: String,
    override val type: String
) : ScanRepository.IScanUserModel
