/*
 * Defines integer result codes that other code compares against; each name maps to a distinct
 * value from -1 to 9.
 */
package com.sollelia.utils

/**
 * Contains all defined codes
 */
object TicketQrContract {

    const val FIELD_NOT_FOUND = -1
    const val AUTH_ERROR = 0
    const val OK = 1
    const val ALREADY_ENTER = 2
    const val YOU_DONT_HAVE_PERMISSION = 3

    const val TICKET_NOT_FOUND = 5
    const val TICKET_NOT_PAID = 6
    const val SYSTEM_ERROR = 7
    const val TICKET_WAS_DELETED = 8

    const val BAD_TICKET = 9

}
