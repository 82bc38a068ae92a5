package com.sollelia.utils

import com.android.volley.Response
import java.lang.reflect.ParameterizedType

/**
 * Reads a Volley answer of type R into T with the app's Gson and hands it to onResult. T is taken
 * from the subclass's type arguments, so subclass it as `object : VolleySuccessListener<T, R>() {}`.
 */
abstract class VolleySuccessListener<T, R> : Response.Listener<R> {

    abstract fun onResult(response: T)

    override fun onResponse(response: R) {
        val type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
        onResult(GsonUtils.getGson()!!.fromJson(response.toString(), type))
    }
}
