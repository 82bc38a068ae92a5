package com.sollelia.data.net

interface ResponseListener<T> {
    /**
     * The body may be null even when the call succeeds.
     */
    fun onSuccess(body: T?)
    /**
     * Errors arrive only as message strings.
     */
    fun onError(error: String)
}
