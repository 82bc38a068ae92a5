/*
 * Contract for objects that build a request body as a JSONObject, which may be null.
 */
package com.sollelia.interfaces

import org.json.JSONObject

interface IRequest {
    fun build(): JSONObject?
}
