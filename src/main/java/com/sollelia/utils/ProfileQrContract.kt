/*
 * Failure codes for profile QR lookups: unknown user, event, or attendance.
 */
package com.sollelia.utils

object ProfileQrContract {
	const val USER_NOT_FOUND = 2
	const val EVENT_NOT_FOUND = 3
	const val USER_NOT_EXIST_ON_EVENT = 4
}
