/*
 * A request body of three required strings mapped to the keys soc_id, soc_net and secret; none can
 * be null.
 */
package com.sollelia.data.features.authenticate.social

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class AuthSocialNetworkRequest(
    @Expose @SerializedName("soc_id") val userSocialId: String,
    @Expose @SerializedName("soc_net") val socialTypeId: String,
    @Expose @SerializedName("secret") val secretKey: String
)
