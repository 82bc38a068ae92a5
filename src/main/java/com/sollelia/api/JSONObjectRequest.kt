/*
 * POSTs a RegisterRequest, built into a JSON body, to a URL the caller gives, and hands the JSON
 * reply to the listeners. A null request sends no body. The init block swaps the default retry
 * policy for one with a longer timeout. The auth header is added only when a token is stored.
 */
package com.sollelia.api

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.sollelia.core.UserPreferences
import com.sollelia.data.features.authenticate.email.RegisterRequest

import java.util.HashMap

import org.json.JSONObject

class JSONObjectRequest(
    url: String,
    request: RegisterRequest?,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : JsonObjectRequest(
    Method.POST,
    url,
    request?.build(),
    listener,
    errorListener
) {

    companion object {
        /**
         * In milliseconds, so each attempt may wait 60 seconds.
         */
        private const val MY_SOCKET_TIMEOUT_MS = 60000
        const val MINI_MODE_HEADER_VALUE = "lite"
    }

    override fun getHeaders(): HashMap<String, String> = hashMapOf<String, String>().apply {
        UserPreferences.token?.let { this["USER-AUTH"] = it }
    }

    init {
        retryPolicy = DefaultRetryPolicy(
            MY_SOCKET_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
    }
}
