/*
 * Names HTTP status codes for success, bad input and a missing user.
 */
package com.sollelia.data.net.common

object StatusType {

    const val OK = 200

    const val INVALID_INPUT_DATA = 400

    const val USER_NOT_FOUND = 404
}
