/*
 * Maps the profile QR check's numeric code, from 0 to 4, to a status.
 */
package com.sollelia.data.repository.scan.enums

enum class QrProfileScanStatus {

    SUCCESS,
    AUTH_ERROR,
    USER_NOT_FOUND,
    EVENT_NOT_FOUND,
    USER_NOT_EXIST_ON_EVENT,

    ERROR_UNKNOWN;

    companion object {

        /**
         * Here 0 means AUTH_ERROR and 1 means SUCCESS. Any other code, such as -1 or 5, yields
         * ERROR_UNKNOWN.
         */
        fun ofStatusCode(statusCode: Int): QrProfileScanStatus {
            return when (statusCode) {
                0 -> AUTH_ERROR
                1 -> SUCCESS
                2 -> USER_NOT_FOUND
                3 -> EVENT_NOT_FOUND
                4 -> USER_NOT_EXIST_ON_EVENT
                else -> ERROR_UNKNOWN
            }
        }

    }

}
