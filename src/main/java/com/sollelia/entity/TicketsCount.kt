/*
 * Gson fills the accepted and sold ticket counts from JSON, and each count stays 0 when its key is
 * missing.
 */
package com.sollelia.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class TicketsCount {

    @Expose(serialize = true)
    @SerializedName("ticket_accept")
    var ticketAccept: Int = 0

    @Expose(serialize = true)
    @SerializedName("ticket_sold")
    var ticketSold: Int = 0
}
