/*
 * Collects the three Koin modules that onCreate passes to startKoin.
 */
package com.sollelia.app.di

val appModule = listOf(
    navigationModule,
    repositoryModule,
    presentationModule
)
