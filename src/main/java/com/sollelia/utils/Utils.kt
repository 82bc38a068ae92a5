/*
 * Gathers stateless Android helpers for network checks, screen size and dp conversion, reading
 * asset text, resetting ORMLite tables, toasts, view visibility and posting work to the main
 * thread. Several helpers reach the application through AndroidApplication.getInstance()!!, so
 * they throw a NullPointerException if that returns null. The showToast and setVisibility
 * overloads each funnel into a single implementation, so behaviour changes belong there. A
 * top-level extension lets callers test a nullable Rx Disposable for liveness.
 */
@file:JvmName("UtilsKt")

package com.sollelia.utils

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.widget.Toast

import com.sollelia.app.AndroidApplication
import com.sollelia.db.DatabaseHelper
import com.sollelia.entity.Event
import com.sollelia.entity.Ticket
import com.j256.ormlite.android.apptools.OpenHelperManager
import com.j256.ormlite.table.TableUtils
import io.reactivex.disposables.Disposable

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.sql.SQLException

object Utils {

    /**
     * True on API 21 and above.
     */
    fun isAndroidLorHigher(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
    }

    /**
     * Checks Wi-Fi first, then mobile, then the active network, and returns true as soon as one
     * reports connected; a null NetworkInfo for a type just moves on to the next check.
     */
    fun isOnline(): Boolean {
        val connectivityManager = AndroidApplication.getInstance()!!
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var networkInfo: NetworkInfo? = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        if (networkInfo != null && networkInfo.isConnected) {
            return true
        }
        networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
        if (networkInfo != null && networkInfo.isConnected) {
            return true
        }
        networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    fun getScreenHeight(activity: Activity): Int {
        // Height and width are read from a fresh DisplayMetrics filled from the activity's default
        // display.
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        return metrics.heightPixels
    }

    fun getScreenWidth(activity: Activity): Int {
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        return metrics.widthPixels
    }

    /**
     * Scales by the display density, so 16 dp at density 2.0 gives 32.0 px.
     */
    fun dpToPx(context: Context, dp: Int): Float {
        val r = context.resources

        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics)
    }


    @Throws(IOException::class)
    fun getStringFromAssets(context: Context, fileName: String): String {
        // Returns the whole asset as one string; the stream is closed by the reader after a full
        // read.
        return getStringFromInputStream(getFileInputStream(context, fileName))
    }


    @Throws(IOException::class)
    fun getFileInputStream(context: Context, fileName: String): InputStream {
        return context.assets.open(fileName)
    }


    @Throws(IOException::class)
    private fun getStringFromInputStream(`in`: InputStream): String {
        val sb = StringBuffer()
        val r = BufferedReader(InputStreamReader(`in`))
        var total = CharArray(1024)
        var numRead: Int

        while (true) {
            numRead = r.read(total)
            if (numRead == -1) break
            sb.append(String(total, 0, numRead))
            total = CharArray(1024)
        }
        r.close()
        return sb.toString()
    }


    /**
     * EVENTS_TABLE drops and recreates the Event table, TICKETS_TABLE the Ticket table, deleting
     * all their rows; other numbers do nothing.
     */
    fun clearTableInDb(context: Context, tableNumber: Int) {
        try {
            // The helper taken here is released in finally, so each call leaves
            // OpenHelperManager's usage count balanced; the DAO is used only for its
            // connectionSource.
            val ticketsDao = OpenHelperManager.getHelper(context, DatabaseHelper::class.java).ticketsDao
            when (tableNumber) {
                DatabaseHelper.EVENTS_TABLE -> {
                    // ignoreErrors true lets the drop pass if the table is missing, then an empty
                    // table is created.
                    TableUtils.dropTable<Event, Any>(ticketsDao.connectionSource, Event::class.java, true)
                    TableUtils.createTableIfNotExists(ticketsDao.connectionSource, Event::class.java)
                }
                DatabaseHelper.TICKETS_TABLE -> {
                    TableUtils.dropTable<Ticket, Any>(ticketsDao.connectionSource, Ticket::class.java, true)
                    TableUtils.createTableIfNotExists(ticketsDao.connectionSource, Ticket::class.java)
                }
            }
        } catch (e: SQLException) {
            // The error is printed and swallowed, so the caller gets no signal that the reset
            // failed.
            e.printStackTrace()
        } finally {
            OpenHelperManager.releaseHelper()
        }

    }


    fun showToast(resID: Int?) {
        // A null resID throws here through resID!!.
        showToast(AndroidApplication.getInstance()!!.getString(resID!!), false)
    }

    fun showToast(message: String?) {
        showToast(message, false)
    }

    fun showToast(resID: Int?, isLong: Boolean) {
        showToast(AndroidApplication.getInstance()!!.getString(resID!!), isLong)
    }

    fun showToast(message: String?, isLong: Boolean) {
        // A null or empty message shows nothing.
        if (TextUtils.isEmpty(message)) return

        // Uses the application context, so no activity is needed.
        Toast.makeText(AndroidApplication.getInstance(), message,
                if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }


    fun setVisibility(views: List<View>, isVisible: Boolean, isNeedGone: Boolean) {
        for (view in views) {
            setVisibility(view, isVisible, isNeedGone)
        }
    }

    /**
     * Null views are ignored; visible wins, otherwise isNeedGone picks GONE over INVISIBLE.
     */
    fun setVisibility(view: View?, isVisible: Boolean, isNeedGone: Boolean = false) {
        if (view == null) return
        when {
            isVisible -> setVisibility(view, View.VISIBLE)
            isNeedGone -> setVisibility(view, View.GONE)
            else -> setVisibility(view, View.INVISIBLE)
        }
    }

    fun setVisibility(view: View, visibility: Int) {
        // Writes only when the state differs, skipping redundant assignments.
        if (view.visibility != visibility) view.visibility = visibility
    }

    fun runOnUI(action: () -> Unit) {
        // Always posts, so the action runs later even when called on the main thread.
        Handler(Looper.getMainLooper()).post { action() }
    }
}

fun Disposable?.isActive(): Boolean {
    // True only for a non-null Disposable that is not yet disposed.
    return this != null && this.isDisposed.not()
}
