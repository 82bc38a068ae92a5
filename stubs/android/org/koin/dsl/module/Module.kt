// Stand-in for Koin (module DSL and container): written for this project; not the library's code.
package org.koin.dsl.module

import org.koin.error.ScopeAlreadyExistsException

enum class Kind { SINGLE, FACTORY, SCOPED }

/** One definition: looked up by its declared [type] (and [name], if given). Identity-keyed. */
class Definition<T : Any>(
    val type: Class<T>, val name: String, val kind: Kind, val scopeId: String?,
    val create: Koin.() -> T
) {
    override fun toString() = "${kind.name.lowercase()}<${type.name}>" +
        (if (name.isNotEmpty()) "(\"$name\")" else "") + (scopeId?.let { " in scope '$it'" } ?: "")
}

class Module {
    val definitions = ArrayList<Definition<*>>()

    fun <T : Any> add(type: Class<T>, name: String, kind: Kind, scopeId: String?, create: Koin.() -> T) {
        definitions.add(Definition(type, name, kind, scopeId, create))
    }

    /** One shared instance per container, made on first request. */
    inline fun <reified T : Any> single(name: String = "", noinline definition: Koin.() -> T) =
        add(T::class.java, name, Kind.SINGLE, null, definition)

    /** A new instance on each request. */
    inline fun <reified T : Any> factory(name: String = "", noinline definition: Koin.() -> T) =
        add(T::class.java, name, Kind.FACTORY, null, definition)

    /** One instance while scope [scopeId] is open; a new one after it is detached and opened again. */
    inline fun <reified T : Any> scope(scopeId: String, noinline definition: Koin.() -> T) =
        add(T::class.java, "", Kind.SCOPED, scopeId, definition)
}

fun module(body: Module.() -> Unit): Module = Module().apply(body)

class Scope(val id: String) {
    internal val instances = HashMap<Definition<*>, Any>()
}

/** The container: definitions of the loaded modules, their single instances and the open scopes. */
class Koin(modules: List<Module>) {
    private val definitions: List<Definition<*>> = modules.flatMap { it.definitions }
    private val singles = HashMap<Definition<*>, Any>()
    private val scopes = HashMap<String, Scope>()

    inline fun <reified T : Any> get(name: String = ""): T = get(T::class.java, name)

    @Synchronized
    fun <T : Any> get(type: Class<T>, name: String = ""): T {
        val def = find(type, name)
        val value: Any = when (def.kind) {
            Kind.FACTORY -> def.create(this)
            Kind.SINGLE -> singles[def] ?: def.create(this).also { singles[def] = it }
            Kind.SCOPED -> {
                val scope = scopes[def.scopeId]
                    ?: throw IllegalStateException("Scope '${def.scopeId}' is not open, needed for $def")
                scope.instances[def] ?: def.create(this).also { scope.instances[def] = it }
            }
        }
        return type.cast(value)
    }

    private fun find(type: Class<*>, name: String): Definition<*> {
        val byType = definitions.filter { it.type == type }
        val found = if (name.isNotEmpty()) byType.filter { it.name == name }
            else byType.filter { it.name.isEmpty() }.ifEmpty { byType }
        val what = type.name + if (name.isNotEmpty()) " named '$name'" else ""
        return when (found.size) {
            1 -> found[0]
            0 -> throw IllegalStateException("No definition found for $what")
            else -> throw IllegalStateException("More than one definition for $what: $found")
        }
    }

    @Synchronized
    fun createScope(id: String): Scope {
        if (scopes.containsKey(id)) throw ScopeAlreadyExistsException("Scope '$id' is already open")
        return Scope(id).also { scopes[id] = it }
    }

    /** Closes scope [id] and drops its instances; nothing happens if it is not open. */
    @Synchronized
    fun detachScope(id: String): Scope? = scopes.remove(id)
}
