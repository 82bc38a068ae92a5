package com.sollelia.utils

import android.content.Context
import android.util.Log
import com.sollelia.db.DatabaseHelper
import com.sollelia.entity.Event
import com.j256.ormlite.android.apptools.OpenHelperManager
import com.j256.ormlite.dao.Dao
import java.sql.SQLException

/**
 * A [Runnable] to save or update events on EventScan's database.
 *
 * @property mContext A [Context] to access to [DatabaseHelper].
 * @property mEventList A [List] of [Event] with all the fetched events.
 */
class SaveOrUpdateRunnable(private val mContext: Context, private val mEventList: List<Event>?) : Runnable {

	/**
	 * Method to start [Runnable] operations.
	 */
	override fun run() {
		try {
			val eventDao: Dao<Event, Int> = OpenHelperManager.getHelper(mContext, DatabaseHelper::class.java).eventDao
			// A null list counts as empty, so nothing is written.
			val total = mEventList?.size ?: 0

			for (i in 0 until total) {
				val event = mEventList!![i]

				// Rows are matched on event_id; a match is updated, otherwise a new row is
				// created.
				if (eventDao.queryBuilder().where().eq("event_id", event.eventId).countOf() > 0) {
					eventDao.update(event)
				}
				else {
					eventDao.create(event)
				}
			}
		} catch (e: SQLException) {
			Log.e(SaveOrUpdateRunnable::class.java.simpleName, e.toString())
		} finally {
			OpenHelperManager.releaseHelper()
		}
	}
}
