/*
 * Fetches the scanner's event list as a JSON array with a GET request and passes the result to the
 * given listeners. Headers are rebuilt on each getHeaders call from UserPreferences, so a
 * lite-mode change or a new token applies to later sends.
 */
package com.sollelia.api

import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import com.sollelia.core.UserPreferences

import org.json.JSONArray

/**
 * Get scanner events
 */
class EventFullJSONRequest(
    listener: Response.Listener<JSONArray>,
    errorListener: Response.ErrorListener
) :
    JsonArrayRequest("https://scanner-backend.example/api/events/scanner-events", listener, errorListener) {

    public override fun getHeaders(): MutableMap<String, String> =
        hashMapOf<String, String>().apply {
            if (UserPreferences.isLiteMode()) {
                this["mode"] = "lite"
            }
            // With no stored token the USER-AUTH header is left out.
            UserPreferences.token?.let {
                this["USER-AUTH"] = it
            }
        }

    override fun getMethod() = Method.GET
}
