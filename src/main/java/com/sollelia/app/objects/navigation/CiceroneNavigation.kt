/*
 * Hands out the router and navigator holder that CiceroneHolder keeps under the key
 * Screens.GLOBAL_CONTAINER, looking that Cicerone up again on each call.
 */
package com.sollelia.app.objects.navigation

import com.sollelia.app.objects.Screens
import ru.terrakok.cicerone.NavigatorHolder
import ru.terrakok.cicerone.Router

/**
 * The app's one navigation container.
 */
object CiceroneNavigation {
    fun navigatorHolder(): NavigatorHolder = CiceroneHolder.getCicerone(Screens.GLOBAL_CONTAINER).navigatorHolder

    fun router(): Router = CiceroneHolder.getCicerone(Screens.GLOBAL_CONTAINER).router
}
