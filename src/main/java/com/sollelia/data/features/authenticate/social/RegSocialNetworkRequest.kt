/*
 * A request body whose seven constructor values are all required, with soc_net as an Int; avatar
 * and city are optional extras set after construction.
 */
package com.sollelia.data.features.authenticate.social

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class RegSocialNetworkRequest(
    @Expose @SerializedName("soc_net") val socialTypeId: Int,
    @Expose @SerializedName("soc_id") val userSocialId: String,
    @Expose @SerializedName("soc_token") val socialToken: String,
    @Expose @SerializedName("secret") val secretKey: String,
    @Expose @SerializedName("first_name") val firstName: String,
    @Expose @SerializedName("last_name") val lastName: String,
    @Expose @SerializedName("email") var email: String
) {


    /**
     * These are declared in the class body, so they stay out of the generated equals, hashCode and
     * toString.
     */
    @Expose
    @SerializedName("avatar")
    var avatar: String? = null

    @Expose
    @SerializedName("city")
    var city: Int? = null
}
