/*
 * Hands out two Gson instances, one pretty-printing and one compact, each built on its first
 * request and then reused; both serialise only fields marked with @Expose.
 */
package com.sollelia.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object GsonUtils {

    internal var gson: Gson? = null
    private var prettyGson: Gson? = null

    @JvmOverloads
    fun getGson(pretty: Boolean = true): Gson? {
        val targetClass = GsonUtils::class.java
        if (pretty) {
            if (prettyGson == null) {
                synchronized(targetClass) {
                    prettyGson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().setPrettyPrinting().create()
                }
            }
            return prettyGson
        } else {
            if (gson == null) {
                synchronized(targetClass) {
                    gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                }
            }
            return gson
        }
    }
}
