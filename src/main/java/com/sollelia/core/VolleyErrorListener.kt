/*
 * Logs each Volley failure at error level. It uses the response body decoded as UTF-8 when there
 * is one and falls back to the VolleyError message otherwise.
 */
package com.sollelia.core

import android.util.Log
import com.android.volley.Response
import com.android.volley.VolleyError

open class VolleyErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        onMessage(getErrorMessage(error))
    }

    private fun onMessage(message: String?) {
        // javaClass is the runtime class, so a subclass's name becomes the log tag.
        Log.e(javaClass.name, "error : $message")
    }

    private fun getErrorMessage(error: VolleyError): String? {
        var errorMsg: String? = null

        // With no response or body, error.message is used, and that message may itself be null.
        if(error.networkResponse?.data!=null) {
            val body: ByteArray? = error.networkResponse.data
            if (body != null) {
                errorMsg = encodeErrorMsg(body)
            }
            if(errorMsg == null){
                errorMsg = error.message
            }
        } else {
            errorMsg = error.message
        }

        return errorMsg
    }

    private fun encodeErrorMsg(body: ByteArray): String {
        return String(body, Charsets.UTF_8)
    }
}
