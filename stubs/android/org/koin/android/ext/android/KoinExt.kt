// Stand-in for Koin's Android entry points: written for this project; not the library's code.
package org.koin.android.ext.android

import android.app.Application
import android.content.ComponentCallbacks
import android.content.Context
import org.koin.dsl.module.Kind
import org.koin.dsl.module.Koin
import org.koin.dsl.module.Module

object KoinContext {
    @Volatile
    var current: Koin? = null
}

/** Starts a fresh container (dropping any earlier one); the Application is also given as Context. */
fun startKoin(application: Application, modules: List<Module>): Koin {
    val appModule = Module()
    listOf(Context::class.java, Application::class.java, application.javaClass).distinct().forEach {
        @Suppress("UNCHECKED_CAST")
        appModule.add(it as Class<Any>, "", Kind.SINGLE, null) { application }
    }
    return Koin(listOf(appModule) + modules).also { KoinContext.current = it }
}

fun ComponentCallbacks.getKoin(): Koin =
    KoinContext.current ?: throw IllegalStateException("Koin is not started: call startKoin first")

/** Resolved by type (and [name], if given) on first access. */
inline fun <reified T : Any> ComponentCallbacks.inject(name: String = ""): Lazy<T> =
    lazy { getKoin().get(T::class.java, name) }
