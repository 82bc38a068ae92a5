package com.sollelia.db

/**
 * A database registered with LAPIDBRegister, reached through its helper.
 */
interface ILAPIDBFacade {
    val dbInfo: DBInfo
    val helper: DatabaseHelper
}
