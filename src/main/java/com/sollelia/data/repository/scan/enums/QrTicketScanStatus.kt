/*
 * Maps the ticket QR check's numeric code to a status.
 */
package com.sollelia.data.repository.scan.enums

enum class QrTicketScanStatus {

    SUCCESS,
    AUTH_ERROR,

    ALREADY_ENTERED,
    MISSING_PERMISSION,
    TICKET_NOT_FOUND,
    TICKET_NOT_PAID,
    TICKET_DELETED,
    BAD_TICKET,
    SYSTEM_ERROR,

    ERROR_UNKNOWN;

    companion object {

        /**
         * Code 4 has no branch, so like any value outside 0 to 9 it yields ERROR_UNKNOWN. Code 7
         * gives SYSTEM_ERROR although that constant is declared after BAD_TICKET, so declaration
         * order does not follow the codes.
         */
        fun ofStatusCode(statusCode: Int): QrTicketScanStatus {
            return when (statusCode) {
                0 -> AUTH_ERROR
                1 -> SUCCESS
                2 -> ALREADY_ENTERED
                3 -> MISSING_PERMISSION
                5 -> TICKET_NOT_FOUND
                6 -> TICKET_NOT_PAID
                7 -> SYSTEM_ERROR
                8 -> TICKET_DELETED
                9 -> BAD_TICKET
                else -> ERROR_UNKNOWN
            }
        }

    }

}
