// Stand-in for the Facebook Android SDK (com.facebook): tokens, callbacks and Graph requests.
// No server is reached: GET "me" answers all the user data the login carried; DELETE
// "me/permissions" answers success.
// Written for this project; not the SDK's code.
package com.facebook

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

enum class HttpMethod { GET, DELETE }

class FacebookException(message: String?) : RuntimeException(message)

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)
    fun onCancel()
    fun onError(error: FacebookException)
}

/** [user]: what the login carried (first_name, last_name, email, picture.data.url). */
class AccessToken(val token: String, val userId: String, internal val user: JSONObject) {
    companion object {
        @Volatile private var current: AccessToken? = null
        @JvmStatic fun getCurrentAccessToken(): AccessToken? = current
        @JvmStatic fun setCurrentAccessToken(token: AccessToken?) { current = token }
    }
}

/** Hands activity results to the handler registered for their request code. */
class CallbackManager private constructor() {
    private val handlers = HashMap<Int, (Int, Intent?) -> Unit>()

    fun registerHandler(requestCode: Int, handler: (resultCode: Int, data: Intent?) -> Unit) {
        handlers[requestCode] = handler
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        handlers[requestCode]?.invoke(resultCode, data) != null

    object Factory {
        @JvmStatic fun create() = CallbackManager()
    }
}

class GraphResponse internal constructor(internal val json: JSONObject?, private val error: String?) {
    override fun toString() = "{GraphResponse: ${error?.let { "error: $it" } ?: json}}"
}

class GraphRequest(
    private val token: AccessToken?, path: String?, parameters: Bundle?,
    private val method: HttpMethod?, private val callback: Callback?
) {
    fun interface Callback { fun onCompleted(response: GraphResponse) }
    fun interface GraphJSONObjectCallback { fun onCompleted(user: JSONObject?, response: GraphResponse) }

    private val path = path.orEmpty().trim('/')
    var parameters: Bundle = parameters ?: Bundle()

    /** Answers on the calling thread, callback included. */
    fun executeAndWait(): GraphResponse = answer().also { callback?.onCompleted(it) }

    /** Answers later on the main looper. */
    fun executeAsync() { Handler(Looper.getMainLooper()).post { executeAndWait() } }

    private fun answer(): GraphResponse = when {
        token == null -> GraphResponse(null, "no valid access token")
        path == "me" && method == HttpMethod.GET -> GraphResponse(me(token), null)
        path == "me/permissions" && method == HttpMethod.DELETE -> GraphResponse(JSONObject().put("success", true), null)
        else -> GraphResponse(null, "unsupported request $method /$path")
    }

    private fun me(token: AccessToken): JSONObject {
        val me = JSONObject().put("id", token.userId)
        token.user.keys().forEach { me.put(it, token.user.get(it)) }
        return me
    }

    companion object {
        @JvmStatic fun newMeRequest(token: AccessToken?, callback: GraphJSONObjectCallback) =
            GraphRequest(token, "me", null, HttpMethod.GET, Callback { callback.onCompleted(it.json, it) })
    }
}
