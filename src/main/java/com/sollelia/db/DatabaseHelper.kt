package com.sollelia.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.sollelia.entity.Event
import com.sollelia.entity.Ticket
import com.sollelia.utils.L
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.TableUtils
import java.sql.SQLException

class DatabaseHelper : OrmLiteSqliteOpenHelper {
    /**
     * SQLite Database
     */
    var dataBase: SQLiteDatabase? = null
    /**
     * DBInfo Object describe current Database
     */
    private var dbInfo: DBInfo

    constructor(context: Context) : super(context, DATABASE_NAME, null, DATABASE_VERSION) {
        dbInfo = DBInfoFactory.create(DATABASE_VERSION, DATABASE_NAME)
    }

    constructor(theContext: Context, theDbInfo: DBInfo) : super(theContext, theDbInfo.databaseName, null, theDbInfo.databaseVersion) {
        dbInfo = theDbInfo
    }

    /**
     * Get Tickets DAO object for retrieve data
     *
     * @return Tickets DAO
     */
    val ticketsDao: Dao<Ticket, Int>
        @Throws(SQLException::class)
        get() = getDao(Ticket::class.java)

    /**
     * Get Events DAO object for retrieve data
     *
     * @return Events DAO
     */
    val eventDao: Dao<Event, Int>
        @Throws(SQLException::class)
        get() = getDao(Event::class.java)

    override fun onCreate(db: SQLiteDatabase, connectionSource: ConnectionSource) {
        initDataBase(db)
    }

    /**
     * Init database. Because method init Database used not only while initial the same Database
     * then we put to the separate method these code
     *
     * @param theDb - SQLiteDatabase object
     */
    private fun initDataBase(theDb: SQLiteDatabase) {
        // SQLite leaves foreign key enforcement off by default and the setting is per connection,
        // so it is switched on here before the tables are created.
        theDb.execSQL("PRAGMA foreign_keys=ON;")
        try {
            TableUtils.createTableIfNotExists(connectionSource, Event::class.java)
            TableUtils.createTableIfNotExists(connectionSource, Ticket::class.java)
        } catch (e: SQLException) {
            e.printStackTrace()
            Log.e(DatabaseHelper::class.java.name, "Can't create database", e)
            // Rethrown so a failed create stops the open instead of leaving a database without
            // tables.
            throw RuntimeException(e)
        }
    }

    /**
     * Any version change drops both tables and recreates them, so every stored event and ticket is
     * lost; raising DATABASE_VERSION wipes local data.
     */
    override fun onUpgrade(db: SQLiteDatabase, connectionSource: ConnectionSource,
                           oldVersion: Int, newVersion: Int) {
        L.e("oldVersion/newVersion : $oldVersion/$newVersion")
        dataBase = db
        dropDB(dataBase!!)
        initDataBase(dataBase!!)
    }

    /**
     * Just drop[remove] all tables from the Database
     *
     * @param theDb - SQLiteDatabase object
     */
    private fun dropDB(theDb: SQLiteDatabase) {
        try {
            // Ticket is dropped before Event, the reverse of creation order. The true flag ignores
            // errors, so a missing table does not throw.
            TableUtils.dropTable<Ticket, Any>(connectionSource, Ticket::class.java, true)
            TableUtils.dropTable<Event, Any>(connectionSource, Event::class.java, true)
        } catch (e: SQLException) {
            // A failed drop is only printed; the following initDataBase uses
            // createTableIfNotExists, so any surviving table keeps its old schema.
            e.printStackTrace()
        }

    }

    companion object {
        const val DATABASE_NAME = "2eventscan.db"
        const val DATABASE_VERSION = 5
        const val EVENTS_TABLE = 1
        const val TICKETS_TABLE = 2
    }
}
