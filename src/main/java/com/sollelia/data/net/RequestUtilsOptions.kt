/*
 * Builds the header maps sent with API requests, with or without the user's auth token.
 */
package com.sollelia.data.net

object RequestUtilsOptions
{
    private const val CONTENT_TYPE = "Content-type"
    private const val ACCEPT = "Accept"
    private const val APPLICATION_JSON = "application/json"
    private const val USER_AUTH = "USER-AUTH"

    fun getRequestHeaders(): HashMap<String, String> {
        return hashMapOf(
            CONTENT_TYPE to APPLICATION_JSON,
            ACCEPT to APPLICATION_JSON
        )
    }

    fun getRequestHeadersWithToken(accessToken: String): HashMap<String, String> {
        // The token entry goes in first and the shared JSON headers are added after it; no keys
        // collide, so the result holds three entries.
        return hashMapOf(USER_AUTH to accessToken).apply {
            putAll(getRequestHeaders())
        }
    }
}
