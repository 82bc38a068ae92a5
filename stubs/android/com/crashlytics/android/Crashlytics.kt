// Stand-in for Crashlytics (com.crashlytics.android), a crash-reporting service: when started and not
// disabled it logs an uncaught exception, then hands it on to the previous handler. Written for
// this project; not the library's code.
package com.crashlytics.android

import android.content.Context
import android.util.Log
import com.crashlytics.android.core.CrashlyticsCore
import io.fabric.sdk.android.Kit

class Crashlytics private constructor(val core: CrashlyticsCore) : Kit() {

    override fun onStart(context: Context) {
        if (core.disabled) return
        val current = Thread.getDefaultUncaughtExceptionHandler()
        // Installed once per process: a later start (a new Application) keeps the existing one.
        if (current !is CrashHandler) Thread.setDefaultUncaughtExceptionHandler(CrashHandler(current))
    }

    private class CrashHandler(private val next: Thread.UncaughtExceptionHandler?) :
        Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, error: Throwable) {
            runCatching { Log.e("Crashlytics", "Uncaught exception in thread ${thread.name}", error) }
            next?.uncaughtException(thread, error)
        }
    }

    class Builder {
        private var core: CrashlyticsCore = CrashlyticsCore.Builder().build()
        fun core(core: CrashlyticsCore): Builder = apply { this.core = core }
        fun build(): Crashlytics = Crashlytics(core)
    }
}
