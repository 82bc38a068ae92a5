/*
 * GETs ticket statistics for one event, with the event id in the query string, and passes the JSON
 * object to the listeners. The USER-AUTH header is added only when UserPreferences holds a token.
 */
package com.sollelia.api

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.sollelia.core.UserPreferences

import org.json.JSONObject

/**
 * Number of tickets request
 */
class NumberOfTicketsJSONRequest(eventId: Long, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) :
    JsonObjectRequest(
        Method.GET,
        "https://scanner-backend.example/api/tickets/get-event-tickets-stats?event_id=$eventId",
        null,
        listener,
        errorListener
    ) {

    override fun getHeaders(): MutableMap<String, String> = hashMapOf<String, String>().apply {
        UserPreferences.token?.let { this["USER-AUTH"] = it }
    }
}
