package com.sollelia.utils

import android.util.Log

/**
 * Custom logger with 3 states:
 * ALL - to show all logs
 * INFO - to show debug messages
 * ERROR - to show error messages
 *
 */

object L {
    /**
     * Fixed at ALL, so both e and d always write to logcat.
     */
    private val CURRENT_STATE = LogState.ALL

    private enum class LogState {
        INFO, ERROR, ALL,
    }

    fun e(msg: String?) {
        when (CURRENT_STATE) {
            LogState.ERROR, LogState.ALL -> {
                // Frame 1 of a fresh stack trace is whoever called this method, so its class
                // becomes the tag and its method name prefixes the message.
                val elements = Throwable().stackTrace
                Log.e(elements[1].className, "[${elements[1].methodName}] $msg")
            }
            LogState.INFO -> TODO()
        }
    }

    fun d(msg: String?) {
        when (CURRENT_STATE) {
            LogState.INFO, LogState.ALL -> {
                val elements = Throwable().stackTrace
                Log.d(elements[1].className, "[${elements[1].methodName}] $msg")
            }
            LogState.ERROR -> TODO()
        }
    }
}
