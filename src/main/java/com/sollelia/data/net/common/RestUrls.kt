/*
 * Holds endpoint addresses for events, tickets, scanning, email auth, registration and profile
 * data.
 */
package com.sollelia.data.net.common

object RestUrls {

    const val TWO_EVENT_DOMAIN = "https://scanner-api.example/api/"

    const val LOAD_EVENTS = TWO_EVENT_DOMAIN + "events/scanner-events"

    const val LOAD_NUMBER_OF_TICKETS_FOR_EVENT = TWO_EVENT_DOMAIN + "tickets/get-event-tickets-stats"

    const val CHANGE_TICKET_STATUS_ONLINE = TWO_EVENT_DOMAIN + "tickets/scan-qr"

    /**
     * This has the same path as CHANGE_TICKET_STATUS_ONLINE, so both constants point at one
     * endpoint.
     */
    const val SCAN_QR_REQUEST = TWO_EVENT_DOMAIN + "tickets/scan-qr"
    const val SCAN_FACE_REQUEST = TWO_EVENT_DOMAIN + "tickets/scan-face"


    const val AUTHENTICATE_BY_EMAIL = TWO_EVENT_DOMAIN + "user/auth-email"

    const val REGISTRATION_BY_EMAIL = TWO_EVENT_DOMAIN + "user/email-reg"

    const val PROFILE_INFO = "https://profile-api.example/api/v3/profile/data/get"

    /**
     * These two carry no domain, unlike the constants above; they are paths only.
     */
    const val REG_BY_SOCIAL_NETWORK = "user/user-reg"

    const val AUTH_BY_SOCIAL_NETWORK = "user/user-auth"
}
