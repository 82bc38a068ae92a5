/*
 * String keys for ticket and attendee fields, from name and contact details through payment, QR,
 * status and avatar.
 */
package com.sollelia.utils

object TicketContract {
	const val NAME = "name"
	const val SURNAME = "surname"
	const val COMPANY = "company"
	const val PHONE = "phone"
	const val EMAIL = "email"
	const val TYPE = "type"
	const val TYPE_ID = "type_id"
	const val PRICE = "price"
	const val TICKET_ID = "ticket_id"
	const val EVENT_ID = "event_id"
	const val PAYMENT_ID = "payment_id"
	const val QR = "qr"
	const val STATUS = "status"
	const val USER_HELP = "user_help"
	const val USER_STATUS = "user_status"
	const val AVATAR = "avatar"
}
