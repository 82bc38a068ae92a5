/*
 * Sets up process-wide state when the app starts. It stores a static reference to the application
 * and starts Koin with the app modules. It then initialises user preferences, registers the
 * database with LAPI, constructs the database helper, enables Crashlytics and turns lite mode on.
 */
package com.sollelia.app

import androidx.multidex.MultiDexApplication
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore
import com.sollelia.app.di.appModule
import com.sollelia.core.UserPreferences
import com.sollelia.db.DBInfo
import com.sollelia.db.DatabaseHelper
import com.sollelia.db.LAPIDBRegister
import io.fabric.sdk.android.Fabric
import org.koin.android.ext.android.startKoin

class AndroidApplication : MultiDexApplication() {

    companion object {
        /**
         * Stays null until onCreate runs, so getInstance returns null before that.
         */
        private var instance: AndroidApplication? = null

        private fun setInstance(application: AndroidApplication) {
            this.instance = application
        }

        fun getInstance() : AndroidApplication? {
            return instance
        }

    }

    override fun onCreate() {
        super.onCreate()

        setInstance(this)
        startKoin(this, appModule)
        // Preferences are initialised here, before setLiteMode is called at the end of onCreate.
        UserPreferences.init()

        // register the app database with LAPI
        LAPIDBRegister.getInstance().register(this, object : DBInfo{

            override fun getDatabaseName(): String = DatabaseHelper.DATABASE_NAME
            override fun getDatabaseVersion(): Int = DatabaseHelper.DATABASE_VERSION
            // Returning null supplies no table creation queries through this registration.
            override fun getTableCreationQueries(): MutableList<String>? = null

        })
        DatabaseHelper(this)

        // Init Crashlytics
        initCrashlytics()

        // set in lite mode
        UserPreferences.setLiteMode(true)
    }

    private fun initCrashlytics() {
        // disabled(false) keeps crash reporting on for every build.
        val crashlyticsKit = Crashlytics.Builder()
            .core(CrashlyticsCore.Builder().disabled(false).build()).build()

        Fabric.with(this, crashlyticsKit)
    }


}
