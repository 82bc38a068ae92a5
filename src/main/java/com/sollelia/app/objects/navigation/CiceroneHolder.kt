/*
 * Gives each container tag its own Cicerone instance, created on first request and cached in the
 * map after that.
 */
package com.sollelia.app.objects.navigation

import ru.terrakok.cicerone.Cicerone
import ru.terrakok.cicerone.Router

object CiceroneHolder {
    private var containers: HashMap<String, Cicerone<Router>> = HashMap()

    fun getCicerone(containerTag: String): Cicerone<Router> {
        // On a later call with the same tag the stored instance is returned, so every caller
        // shares one Router for that tag.
        var cicerone: Cicerone<Router>? = containers[containerTag]
        if (null == cicerone) {
            cicerone = Cicerone.create()
            containers[containerTag] = cicerone
        }
        return cicerone
    }
}
