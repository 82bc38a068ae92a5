/*
 * Callbacks a navigator uses to report the current screen key, system messages and exit.
 */
package com.sollelia.app.objects.navigation

interface NavigatorListener {
    fun currentScreen(screenKey: String?)
    fun showSystemMessage(message: String?)
    fun exit()
}
