/*
 * A response whose data key maps to a Data holding id and token, plus the inherited status and
 * error fields.
 */
package com.sollelia.data.features.authenticate.email

import com.sollelia.data.common.dto.BaseResponse
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AuthEmailResponse(

    @Expose
    @SerializedName("data")
    val data: Data? = null
) : BaseResponse()
