// Stand-in for Crashlytics core (com.crashlytics.android.core): holds whether crash reporting is
// disabled. Written for this project; not the library's code.
package com.crashlytics.android.core

class CrashlyticsCore private constructor(val disabled: Boolean) {
    class Builder {
        private var disabled = false
        fun disabled(isDisabled: Boolean): Builder = apply { disabled = isDisabled }
        fun build(): CrashlyticsCore = CrashlyticsCore(disabled)
    }
}
