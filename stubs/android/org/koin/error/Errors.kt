// Stand-in for Koin's error classes: written for this project; not the library's code.
package org.koin.error

/** createScope(id) for an id that is already open. [message] is non-null (Log.e takes it). */
class ScopeAlreadyExistsException(override val message: String) : RuntimeException(message)
