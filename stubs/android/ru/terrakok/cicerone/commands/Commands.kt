// Stand-in for Cicerone's commands: written for this project; not the library's code.
package ru.terrakok.cicerone.commands

/** One navigation step, applied by a Navigator. */
interface Command

class Forward(val screenKey: String?, val transitionData: Any?) : Command
class Replace(val screenKey: String?, val transitionData: Any?) : Command

/** Back one screen; from the root screen it exits. */
class Back : Command

/** Back to the screen with this key; null means the root screen. */
class BackTo(val screenKey: String?) : Command

class SystemMessage(val message: String?) : Command
