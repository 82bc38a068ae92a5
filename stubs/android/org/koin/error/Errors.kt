// Stand-in for Koin's error classes: written for this project; not the library's code.
package org.koin.error

open class KoinException(override val message: String) : RuntimeException(message)

/** createScope(id) for an id that is already open. [message] is non-null (Log.e takes it). */
class ScopeAlreadyExistsException(message: String) : KoinException(message)

/** No definition (or more than one) matches the requested type and name. */
class NoBeanDefFoundException(message: String) : KoinException(message)

/** A scoped definition was requested while its scope is not open. */
class NoScopeFoundException(message: String) : KoinException(message)
