package com.sollelia.db

import android.content.Context

/**
 * The registered database's facade, made from its context and DBInfo.
 */
class DatabaseFacade(context: Context, dbInfo: DBInfo) : ILAPIDBFacade
