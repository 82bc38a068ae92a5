/*
 * Keeps one registry per process, reached through getInstance, that maps each database name to a
 * single DatabaseFacade; unregister drops the entry so that name can be registered again.
 */
package com.sollelia.db

import android.content.Context

class LAPIDBRegister private constructor() {

    private val map = HashMap<String, ILAPIDBFacade>()

    fun register(theContext: Context, theDbInfo: DBInfo?) {
        if (theDbInfo == null) throw IllegalArgumentException("DBInfo can't be null")
        val databaseName = theDbInfo.databaseName
        // A second register call with the same name keeps the first facade, even when its DBInfo
        // differs.
        if (map.containsKey(databaseName)) return // do not save twice

        map[databaseName] = DatabaseFacade(theContext, theDbInfo)
    }

    fun unregister(theDatabaseName: String) {
        map.remove(theDatabaseName)
    }

    companion object {

        private var instance: LAPIDBRegister? = null

        fun getInstance(): LAPIDBRegister {
            if (instance == null) {
                instance = LAPIDBRegister()
            }
            return instance!!
        }
    }
}
