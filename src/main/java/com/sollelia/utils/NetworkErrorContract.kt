/*
 * Negative codes for empty-success, error, offline and timeout network outcomes.
 */
package com.sollelia.utils

object NetworkErrorContract {
	const val SUCCESSFULLY_EMPTY_RESPONSE = -10
	const val ERROR_RESPONSE = -11
	const val NO_CONNECTION_ERROR = -12
	const val TIMEOUT_ERROR = -13
}
