/*
 * Payload holding the id and token strings; because it extends BaseResponse, it can also carry
 * status_code and error.
 */
package com.sollelia.data.features.authenticate.email

import com.sollelia.data.common.dto.BaseResponse
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Data(
    @Expose(serialize = true)
    @SerializedName("id")
    var id: String? = null,

    @Expose(serialize = true)
    @SerializedName("token")
    var token: String? = null
) : BaseResponse()
