/*
 * A response holding a numeric user id under id and a token string; either stays null if missing.
 */
package com.sollelia.data.features.authenticate.social

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class AuthSocialNetworkResponse (
    @Expose
    @SerializedName("id")
    var userId: Int? = null,

    @Expose
    @SerializedName("token")
    var token: String? = null
)
