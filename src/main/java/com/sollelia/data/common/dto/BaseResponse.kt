/*
 * Holds the status_code and error fields that every subclass inherits; both default to null.
 */
package com.sollelia.data.common.dto

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

abstract class BaseResponse(
    @Expose @SerializedName("status_code") var statusCode: Int? = null,

    @Expose @SerializedName("error") var error: Error? = null
) {

}
