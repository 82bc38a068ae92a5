// Stand-in for Cicerone (ru.terrakok.cicerone): written for this project; not the library's code.
package ru.terrakok.cicerone

import ru.terrakok.cicerone.commands.*

interface Navigator {
    fun applyCommands(commands: Array<Command>)
}

interface NavigatorHolder {
    /** Sets the navigator and hands it the commands kept while none was set. */
    fun setNavigator(navigator: Navigator)
    fun removeNavigator()
}

/** Passes commands to the navigator that is set, and keeps them while none is set. */
class CommandBuffer : NavigatorHolder {
    private var navigator: Navigator? = null
    private val pending = ArrayDeque<Array<Command>>()

    override fun setNavigator(navigator: Navigator) {
        this.navigator = navigator
        while (this.navigator != null && pending.isNotEmpty()) this.navigator?.applyCommands(pending.removeFirst())
    }

    override fun removeNavigator() { navigator = null }

    fun executeCommands(commands: Array<Command>) {
        val current = navigator
        if (current != null) current.applyCommands(commands) else pending.addLast(commands)
    }
}

/** Turns navigation calls into commands for its command buffer (the NavigatorHolder). */
open class Router {
    val commandBuffer = CommandBuffer()
    private val resultListeners = HashMap<Int, (Any) -> Unit>()

    protected fun executeCommands(vararg commands: Command) = commandBuffer.executeCommands(arrayOf(*commands))

    fun navigateTo(screenKey: String?, data: Any? = null) = executeCommands(Forward(screenKey, data))
    /** Back to the root, then forward to this screen. */
    fun newScreenChain(screenKey: String?, data: Any? = null) = executeCommands(BackTo(null), Forward(screenKey, data))
    fun replaceScreen(screenKey: String?, data: Any? = null) = executeCommands(Replace(screenKey, data))
    fun backTo(screenKey: String?) = executeCommands(BackTo(screenKey))
    /** Back to the root, then back from it (which exits). */
    fun finishChain() = executeCommands(BackTo(null), Back())
    fun exit() = executeCommands(Back())
    fun showSystemMessage(message: String?) = executeCommands(SystemMessage(message))

    fun setResultListener(resultCode: Int, listener: (Any) -> Unit) { resultListeners[resultCode] = listener }
    fun removeResultListener(resultCode: Int) { resultListeners.remove(resultCode) }

    /** Goes back, then hands the result to the listener set for this code, if any. */
    fun exitWithResult(resultCode: Int, result: Any) {
        exit()
        resultListeners[resultCode]?.invoke(result)
    }
}

/** A router and the navigator holder that receives its commands. */
class Cicerone<T : Router> private constructor(val router: T) {
    val navigatorHolder: NavigatorHolder get() = router.commandBuffer

    companion object {
        @JvmStatic
        fun create(): Cicerone<Router> = Cicerone(Router())
    }
}
