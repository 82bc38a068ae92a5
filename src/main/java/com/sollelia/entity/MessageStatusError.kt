package com.sollelia.entity

import com.google.gson.annotations.SerializedName

/**
 * Error body of the backend: {"comment": "..."}.
 */
data class MessageStatusError(@SerializedName("comment") var comment: String? = null)
