/*
 * Builds a Cicerone fragment navigator that puts fragments into R.id.container and passes exit,
 * screen changes and non-blank system messages to an optional NavigatorListener. Each batch of
 * commands goes to the base navigator, and then the fragment manager's pending transactions run at
 * once. Every transaction gets the same four custom animations. The listener may be null, and then
 * those callbacks do nothing.
 */
package com.sollelia.app.objects.navigation

import com.sollelia.R
import ru.terrakok.cicerone.commands.Command

class SupportFragmentNavigator {
    fun initNavigator(
        fragmentManager: androidx.fragment.app.FragmentManager,
        navigatorListener: NavigatorListener?
    ): ru.terrakok.cicerone.android.SupportFragmentNavigator {
        return object : ru.terrakok.cicerone.android.SupportFragmentNavigator(
            fragmentManager,
            R.id.container
        ) {
            override fun exit() {
                // With a null listener, exit does nothing.
                navigatorListener?.exit()
            }

            override fun createFragment(screenKey: String?, data: Any?): androidx.fragment.app.Fragment? {
                // A null or blank key returns null before the listener is told, so currentScreen
                // only ever receives non-blank keys.
                if (screenKey.isNullOrBlank()) return null
                navigatorListener?.currentScreen(screenKey)

                return when (screenKey) {
                    else -> null
                }
            }

            override fun showSystemMessage(message: String?) {
                // Null or blank messages are dropped here, so the listener only sees text with
                // content.
                if (!message.isNullOrBlank()) {
                    navigatorListener?.showSystemMessage(message)
                }
            }

            override fun applyCommands(commands: Array<Command>) {
                super.applyCommands(commands)
                // Runs the transactions just committed synchronously, so the fragments are
                // attached by the time applyCommands returns.
                fragmentManager.executePendingTransactions()
            }

            override fun setupFragmentTransactionAnimation(
                command: Command?,
                currentFragment: androidx.fragment.app.Fragment?,
                nextFragment: androidx.fragment.app.Fragment?,
                fragmentTransaction: androidx.fragment.app.FragmentTransaction?
            ) {
                super.setupFragmentTransactionAnimation(
                    command,
                    currentFragment,
                    nextFragment,
                    fragmentTransaction
                )
                // This is called after the base setup, so these animations replace any the base
                // call set on the same transaction. The order is enter, exit, popEnter, popExit.
                fragmentTransaction?.setCustomAnimations(
                    R.animator.enter_from_start,
                    R.animator.exit_to_end,
                    R.animator.enter_from_end,
                    R.animator.exit_to_start
                )
            }
        }
    }
}
