/*
 * Holds the profile lookup body. SerializedName sets the snake_case JSON keys that Gson writes,
 * such as user_id.
 */
package com.sollelia.api

import com.google.gson.annotations.SerializedName

data class ProfileRequest(@SerializedName("user_id") var userId: String,
                          @SerializedName("event_id") var eventId: String? = null,
                          @SerializedName("app_id") var appId: String? = null)
