// Stand-in for Fabric (io.fabric.sdk.android), the crash-reporting kit host: starts the kits it is
// given. Written for this project; not the library's code.
package io.fabric.sdk.android

import android.content.Context

/** A component started by [Fabric.with]. */
abstract class Kit {
    abstract fun onStart(context: Context)
}

object Fabric {
    @JvmStatic
    fun with(context: Context, vararg kits: Kit): Fabric {
        val app = context.applicationContext ?: context
        kits.forEach { it.onStart(app) }
        return this
    }
}
