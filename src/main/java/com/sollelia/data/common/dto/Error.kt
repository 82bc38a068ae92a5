/*
 * Holds the optional error text mapped from the message key.
 */
package com.sollelia.data.common.dto

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Error(
    @Expose @SerializedName("message") val message: String? = null
)
