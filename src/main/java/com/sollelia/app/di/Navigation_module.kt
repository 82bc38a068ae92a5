/*
 * Exposes the Cicerone navigator holder and router through Koin as singletons, so every injection
 * gets the same pair.
 */
package com.sollelia.app.di

import com.sollelia.app.objects.navigation.CiceroneNavigation
import com.sollelia.app.objects.navigation.SupportFragmentNavigator
import org.koin.dsl.module.module

val navigationModule = module {

    single {
        CiceroneNavigation.navigatorHolder()
    }
    single {
        CiceroneNavigation.router()
    }
    /**
     * Новый navigator создаётся при каждом запросе
     */
    factory {
        SupportFragmentNavigator()
    }

}
