/*
 * Asks the scanner backend for a scanned code's ticket status with a GET request. The query
 * carries the code, its type and the event id, and the JSON object goes to the listeners.
 */
package com.sollelia.api

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.sollelia.core.UserPreferences

import java.net.URLEncoder

import org.json.JSONObject

/**
 * Only the code is URL-encoded as UTF-8, so a space in it becomes "+". The type and event id are
 * inserted as given.
 */
class TicketStatusJSONRequest(
    codeQr: String,
    codeType: String,
    eventId: String,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : JsonObjectRequest(
    Method.GET,
    "https://scanner-backend.example/api/tickets/scan-qr?qr=${URLEncoder.encode(codeQr, "UTF-8")}&type=$codeType&event_id=$eventId",
    null,
    listener,
    errorListener
) {
    /**
     * The USER-AUTH header is sent only when a token is stored.
     */
    override fun getHeaders(): MutableMap<String, String> = hashMapOf<String, String>().apply {
        UserPreferences.token?.let {
            this["USER-AUTH"] = it
        }
    }
}
