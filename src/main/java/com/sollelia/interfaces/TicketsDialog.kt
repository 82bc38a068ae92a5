/*
 * Callbacks for closing a scan result dialog and opening a profile; TicketManager passes the
 * scanned code as the id.
 */
package com.sollelia.interfaces

interface TicketsDialog {
    fun closeDialog()
    fun openProfile(userId: String)
}
