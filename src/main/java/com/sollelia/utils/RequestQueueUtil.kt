/*
 * Sends Volley requests through one queue created on first use, giving each request a 7.5-second
 * timeout.
 */
package com.sollelia.utils

import android.content.Context
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

object RequestQueueUtil {

	private var queue: RequestQueue? = null

	private const val RETRIES = 3
	private const val MILLISECONDS = 7500

	fun addRequest(context: Context, request: Request<*>, retries: Boolean) {

		// The retry count is 3 when retries is true and 1 otherwise.
		request.retryPolicy = DefaultRetryPolicy(
				MILLISECONDS,
				if (retries) RETRIES else 1,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

		// The queue is built with the context from the first call; contexts passed on later calls
		// are not used for it.
		if (queue == null) {
			queue = Volley.newRequestQueue(context)
		}

		queue!!.add(request)
	}
}
