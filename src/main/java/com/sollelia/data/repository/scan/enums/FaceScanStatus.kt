/*
 * Translates the face check's HTTP-style status code into a result category.
 */
package com.sollelia.data.repository.scan.enums

enum class FaceScanStatus {

    OK,

    INVALID_INPUT,
    PERMISSION_ERROR,
    NOT_APPROVED,
    NOT_RECOGNIZED,
    IMAGE_BLURRY,
    NO_FACES,
    EVENT_NO_PEOPLE,

    ERROR_UNKNOWN;

    companion object {

        /**
         * Code 500, and any code not listed, yields ERROR_UNKNOWN. For example, 412 gives
         * IMAGE_BLURRY and 404 gives ERROR_UNKNOWN.
         */
        fun ofStatusCode(statusCode: Int): FaceScanStatus {
            return when (statusCode) {
                200 -> OK
                400 -> INVALID_INPUT
                403 -> PERMISSION_ERROR
                405 -> NOT_APPROVED
                500 -> ERROR_UNKNOWN
                411 -> NOT_RECOGNIZED
                412 -> IMAGE_BLURRY
                413 -> NO_FACES
                414 -> EVENT_NO_PEOPLE
                else -> ERROR_UNKNOWN
            }
        }

    }

}
