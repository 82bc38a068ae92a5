/*
 * Gson fills the first name, last name and avatar URL from snake_case JSON keys, and the class
 * extends BaseResponse.
 */
package com.sollelia.entity

import com.sollelia.data.common.dto.BaseResponse
import com.google.gson.annotations.SerializedName

data class TicketStatusResponse(
        @SerializedName("first_name")
        var firstName: String? = null,
        @SerializedName("last_name")
        var lastName: String? = null,
        @SerializedName("avatar_url")
        var avatarUrl: String? = null
) : BaseResponse()
