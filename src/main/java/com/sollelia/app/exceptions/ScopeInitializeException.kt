/*
 * Unchecked exception for failures while setting up a scope, with constructors matching
 * RuntimeException plus one that builds the message with String.format.
 */
package com.sollelia.app.exceptions

class ScopeInitializeException : RuntimeException {
    constructor() : super()
    constructor(message: String) : super(message)
    constructor(format: String, vararg args: Any?) : this(String.format(format, *args))
    constructor(throwable: Throwable) : super(throwable)
    constructor(message: String, throwable: Throwable) : super(message, throwable)

    /**
     * Returns only the message, or an empty string when none was given, so the class name never
     * appears.
     */
    override fun toString(): String {
        return message ?: ""
    }

    companion object {
        const val serialVersionUID: Long = 1934758934589934598L
    }
}
