package com.sollelia.db

/**
 * Builds the DBInfo of a database known only by its version and name.
 */
object DBInfoFactory {
    fun create(version: Int, name: String): DBInfo = object : DBInfo {
        override fun getDatabaseName(): String = name
        override fun getDatabaseVersion(): Int = version
        override fun getTableCreationQueries(): MutableList<String>? = null
    }
}
