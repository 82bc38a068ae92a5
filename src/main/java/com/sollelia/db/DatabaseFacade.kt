package com.sollelia.db

import android.content.Context

/**
 * The registered database's facade: holds its DBInfo and the DatabaseHelper built from it.
 */
class DatabaseFacade(context: Context, override val dbInfo: DBInfo) : ILAPIDBFacade {
    override val helper: DatabaseHelper = DatabaseHelper(context, dbInfo)
}
