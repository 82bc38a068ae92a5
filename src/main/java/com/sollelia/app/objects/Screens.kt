/*
 * Holds the key string that names the global navigation container.
 */
package com.sollelia.app.objects

object Screens {
    const val GLOBAL_CONTAINER = "global_container"
}
