package com.sollelia.data.net

interface ResponseListener<T> {
    /**
     * Called with the body of a successful call; a call without a body is reported to onError.
     */
    fun onSuccess(body: T)
    /**
     * Errors arrive only as message strings.
     */
    fun onError(error: String)
}
