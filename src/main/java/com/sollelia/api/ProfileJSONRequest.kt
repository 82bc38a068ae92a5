/*
 * POSTs a profile lookup to the profile backend. buildRequestObj makes the JSON body from the user
 * id and an optional event id: Gson serializes a ProfileRequest, and the result is parsed into a
 * JSONObject.
 */
package com.sollelia.api

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.sollelia.core.UserPreferences
import com.sollelia.R
import com.sollelia.app.AndroidApplication
import com.google.gson.Gson

import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

/**
 * Get profile info request
 */
class ProfileJSONRequest(
    userId: String,
    eventId: String?,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : JsonObjectRequest(
    "https://profile-backend.example/api/v3/profile/data/get",
    buildRequestObj(userId, eventId),
    listener,
    errorListener
) {

    /**
     * Unlike the other requests, this one puts the token in even when it is null.
     */
    override fun getHeaders(): HashMap<String, String?> = hashMapOf<String, String?>().apply {
        this["USER-AUTH"] = UserPreferences.token
    }

    /**
     * Forces POST, so the method does not depend on whether the body is null.
     */
    override fun getMethod() = Method.POST
}

/**
 * With no event id only user_id is set, so Gson's default of leaving out nulls sends just that
 * key.
 */
private fun buildRequestObj(userId: String, eventId: String?): JSONObject? {
    val appId: String? = AndroidApplication.getInstance()?.getString(R.string.app_id)
    val request = ProfileRequest(userId)
    if (eventId != null) {
        request.eventId = eventId
        // Reached only with an event id, and throws if the app instance or its app_id string is
        // null.
        request.appId = appId!!
    }

    return try {
        val json = Gson().toJson(request)
        JSONObject(json)
    } catch (e: JSONException) {
        e.printStackTrace()
        null
    }
}
