/*
 * Holds app-wide compile-time constants: two thread tag strings, the plain-text MIME type and four
 * numeric values.
 */
package com.sollelia.app.objects

object Const {
    const val UI_THREAD: String = "UI_THREAD"
    const val IO_THREAD: String = "IO_THREAD"
    const val TEXT_PLAIN: String = "text/plain"
    const val HALF_OF_MINUTE = 30L
    const val NOT_VALID_VALUE = -1L
    const val TIME_TO_UPDATE = 300L
    const val TWO_THOUSAND = 2000
}
