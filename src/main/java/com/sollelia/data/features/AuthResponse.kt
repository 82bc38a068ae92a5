/*
 * Adds a nullable payload of caller-chosen type T beside the inherited status and error fields.
 */
package com.sollelia.data.features

import com.sollelia.data.common.dto.BaseResponse
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class AuthResponse<T>(
    @Expose @SerializedName("data") val data: T? = null
) : BaseResponse()
