/*
 * Reasons a scan can fail. The presenter maps each one to a header string, and only
 * FACE_NOT_RECOGNIZED turns the button into a re-search.
 */
package com.sollelia.presentation.dialogs.scanStatusDialog.enums

enum class ScanStatusError {
    PERMISSION_ERROR,
    AUTH_ERROR,
    NOT_APPROVED,
    FACE_NOT_RECOGNIZED,
    FACE_IMAGE_BLURRY,
    IMAGE_NO_FACES,
    USER_NOT_FOUND,
    EVENT_NOT_FOUND,
    USER_NOT_EXIST_ON_EVENT,
    ALREADY_ENTERED,
    TICKET_NOT_FOUND,
    TICKET_NOT_PAID,
    TICKET_DELETED,
    BAD_TICKET,
    SYSTEM_ERROR,
    EVENT_NO_PEOPLE,
    ERROR_UNKNOWN;
}
