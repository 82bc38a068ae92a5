/*
 * Shows the user's events in a list: on start it reads the cached events from the ORMLite database
 * into the adapter, then requests the full list over the network with Volley. The reply is parsed
 * with Gson, added to the adapter and handed to SaveOrUpdateRunnable on a background executor to
 * be stored. Swipe-to-refresh and the lite-mode menu item start a new load. An empty reply shows a
 * layout whose two buttons open web pages. Tapping an event with sold tickets opens the ticket
 * screen.
 */
package com.sollelia.features.main.impl

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.sollelia.R
import com.sollelia.adapter.EventAdapterRV
import com.sollelia.api.EventFullJSONRequest
import com.sollelia.common.ActionBarMode
import com.sollelia.core.AppPreferences
import com.sollelia.core.UserPreferences
import com.sollelia.db.DatabaseHelper
import com.sollelia.entity.Event
import com.sollelia.features.login.impl.AuthenticateActivity
import com.sollelia.features.main.IMainPresenter
import com.sollelia.features.main.IMainView
import com.sollelia.presentation.activity.TicketInfoActivity
import com.sollelia.presentation.base.BaseActivity
import com.sollelia.utils.GsonUtils
import com.sollelia.utils.L
import com.sollelia.utils.RequestQueueUtil
import com.sollelia.utils.SaveOrUpdateRunnable
import com.sollelia.utils.Utils
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.j256.ormlite.android.apptools.OpenHelperManager

import java.sql.SQLException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONArray
import org.koin.android.ext.android.inject

/**
 * Acts as the view for the injected IMainPresenter, the refresh listener for the swipe layout and
 * the click listener for adapter rows.
 */
class MainActivity : BaseActivity<IMainPresenter>(), IMainView, SwipeRefreshLayout.OnRefreshListener, EventAdapterRV.OnEventClickListener {
    override val presenter: IMainPresenter by inject()
    override var scope = "main_scope"
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var eventAdapterRV: EventAdapterRV? = null
    /**
     * Cached thread pool created in onCreate; database saves of downloaded events run on it
     * instead of the main thread.
     */
    private var executorService: ExecutorService? = null
    private var mProgressBar: ProgressBar? = null
    override fun showLoading() { TODO("not implemented") }
    override fun hideLoading() { TODO("not implemented") }
    override fun changeToolbarMode(mode: ActionBarMode) { TODO("not implemented") }
    override fun changeTitleToolbar(title: String) { TODO("not implemented") }
    override fun showKeyboard(v: View) { TODO("not implemented") }
    override fun hideKeyboard() { TODO("not implemented") }
    override fun backPressed() { TODO("not implemented") }
    override fun hideActionMode() { TODO("not implemented") }
    override fun simpleActionMode() { TODO("not implemented") }
    override fun doneActionMode() { TODO("not implemented") }
    override fun mainWithBagActionMode() { TODO("not implemented") }
    override fun simpleWithBagActionMode() { TODO("not implemented") }
    override fun transparentDialogActionMode() { TODO("not implemented") }
    override fun setupMainContainer(contentUnderToolbar: Boolean) { TODO("not implemented") }
    /**
     * Order matters here: the adapter and executor must exist before getEvents, because initWidget
     * and saveOrUpdateEventLite dereference them with !!. The progress bar is looked up before
     * setProgressBarView, which ignores a null bar.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initActionBar()
        mProgressBar = findViewById(R.id.progress)
        setProgressBarView(View.VISIBLE)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        swipeRefreshLayout!!.setOnRefreshListener(this)
        // The same RecyclerView is looked up by id for each of these three settings.
        findViewById<RecyclerView>(R.id.listView1).layoutManager = LinearLayoutManager(applicationContext)
        findViewById<RecyclerView>(R.id.listView1).itemAnimator = DefaultItemAnimator()
        eventAdapterRV = EventAdapterRV(this@MainActivity)
        findViewById<RecyclerView>(R.id.listView1).adapter = eventAdapterRV
        executorService = Executors.newCachedThreadPool()
        getEvents()
    }

    private fun initActionBar() {
        supportActionBar?.let { supportActionBar ->
            supportActionBar.title = resources.getString(R.string.your_events)
            supportActionBar.setDisplayUseLogoEnabled(false)
            supportActionBar.setHomeButtonEnabled(false)
        }
    }

    /**
     * Being offline only shows a toast: the cached list is still shown and the network request is
     * still sent.
     */
    private fun getEvents() {
        if (!Utils.isOnline()) {
            showToast(R.string.no_internet_connection)
        }
        // show cached events first, then request fresh ones
        try {
            val helper = OpenHelperManager.getHelper(this, DatabaseHelper::class.java)
            val eventDao = helper.eventDao
            val eventList = eventDao.queryForAll()
            initWidget(eventList)
        } catch (e: SQLException) {
            Log.e(MainActivity::class.java.simpleName, "onCreate :$e")
        } finally {
            // Runs even when the query throws, so every getHelper call is matched by a
            // releaseHelper.
            OpenHelperManager.releaseHelper()
        }
        loadEvents()
    }

    /**
     * When offline, the events table is left untouched and only a toast is shown.
     */
    private fun refreshEvents() {
        if (Utils.isOnline()) {
            Utils.showToast("Events  update ...", true)
            Utils.clearTableInDb(applicationContext, DatabaseHelper.EVENTS_TABLE)
            loadEvents()
        } else Utils.showToast(R.string.no_internet_connection, true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_event, menu)
        // user_lite_mode
        val lite = menu.getItem(0)
        lite.isChecked = UserPreferences.isLiteMode()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.liteMode -> {
                // A checked item is never unchecked: selecting it again only shows a toast, and
                // lite mode stays on.
                if (item.isChecked) {
                    showToast(R.string.feature_is_currently_unavailable)
                    true
                } else {
                    // Turning lite mode on shows the refresh spinner and reloads, first from the
                    // cache and then from the network.
                    item.isChecked = true
                    UserPreferences.setLiteMode(true)
                    swipeRefreshLayout!!.setRefreshing(true)
                    getEvents()
                    true
                }
            }
            R.id.log_out -> {
                logOut()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun logOut() {
        AppPreferences.logOut()
        val intent = Intent(this, AuthenticateActivity::class.java)
        // Clearing the task removes this screen from the back stack, so Back on the login screen
        // cannot return here.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    private fun loadEvents() {
        // Volley calls this on the main thread. The spinner is stopped before parsing, so it stops
        // even if parsing fails.
        val successListener: Response.Listener<JSONArray> = object : Response.Listener<JSONArray> {
            override fun onResponse(response: JSONArray) {
                L.e(response.toString())
                swipeRefreshLayout!!.setRefreshing(false)
                setMiniEventResponse(response)
            }
        }
        val request: Request<JSONArray> = EventFullJSONRequest(successListener, errorListener)
        RequestQueueUtil.addRequest(this, request, true)
    }

    private fun setMiniEventResponse(response: JSONArray) {
        val gson: Gson?
        val eventList: List<Event>?
        val collectionType = object : TypeToken<List<Event>>() {}.type
        try {
            gson = GsonUtils.getGson()
            eventList = gson?.fromJson(response.toString(), collectionType)
            // A non-empty list goes to the adapter. An empty one hides the progress bar and shows
            // the no-event layout instead. Either list, even an empty one, is then passed on to be
            // saved.
            if (eventList!!.isNotEmpty()) {
                initWidget(eventList)
            } else {
                setProgressBarView(View.GONE)
                showNoEventLayout()
            }
            // submit only queues the work, so an exception thrown inside the runnable stays in the
            // Future that submit returns, which is not kept, and never reaches this catch.
            try {
                saveOrUpdateEventLite(eventList)
            } catch (e: SQLException) {
                Log.e(MainActivity::class.java.simpleName, "saveOrUpdateEvent :$e")
            }
        } catch (e: JsonSyntaxException) {
            Log.e(MainActivity::class.java.simpleName, "setMiniEventResponse()", e)
            showToast("JsonSyntaxException in loadEvents response")
            showToast("Please refresh and try again!")
        }
    }

    private fun showNoEventLayout() {
        Utils.setVisibility(findViewById<LinearLayout>(R.id.no_event_layout), true, true)
        Utils.setVisibility(findViewById<RecyclerView>(R.id.listView1), true, true)
        initCreateEventBtn()
        initLoad2EventBtn()
    }

    private fun initLoad2EventBtn() {
        findViewById<Button>(R.id.btn_load_2event).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(resources.getString(R.string.event_url))
                startActivity(intent)
            }
        })
    }

    private fun initCreateEventBtn() {
        findViewById<Button>(R.id.btn_create_event).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://ticketing.example/admin/events/create")
                startActivity(intent)
            }

        })
    }

    private fun saveOrUpdateEventLite(eventList: List<Event>) {
        val runnable = SaveOrUpdateRunnable(this@MainActivity, eventList)
        // Returns immediately; the save runs later on a pool thread.
        executorService!!.submit(runnable)
    }

    /**
     * A null or empty list returns early and leaves the progress bar as it is. For example, on a
     * first launch with an empty cache, the spinner stays until the network reply arrives.
     */
    private fun initWidget(values: List<Event>?) {
        if (null == values || values.isEmpty()) {
            return
        }
        setProgressBarView(View.GONE)
        Utils.setVisibility(findViewById<LinearLayout>(R.id.no_event_layout), false, true)
        eventAdapterRV!!.addEventList(values)
    }

    /**
     * The getter builds a new listener on each read. It stops the spinner and logs the error only
     * when it has a message; the user sees nothing.
     */
    private val errorListener: Response.ErrorListener
        get() = object : Response.ErrorListener {
            override fun onErrorResponse(e: VolleyError?) {
                swipeRefreshLayout!!.setRefreshing(false)
                if (e != null && null != e.message) {
                    L.d(e.message!!)
                    e.printStackTrace()
                }
            }
        }

    /**
     * The null check lets this run before the progress bar is found.
     */
    private fun setProgressBarView(state: Int) {
        if (mProgressBar != null) {
            mProgressBar!!.visibility = state
        }
    }

    /**
     * Swipe-to-refresh only repeats the network request; it does not re-read or clear the cache.
     */
    override fun onRefresh() {
        loadEvents()
    }

    /**
     * Only events with sold tickets open the ticket screen. An unsold event shows a toast
     * instead. TicketInfoActivity must read the event under the same "event_obj" key.
     */
    override fun onClickEvent(view: View, event: Event) {
        if (event.isSoldTicket) {
            val intent = Intent(applicationContext, TicketInfoActivity::class.java)
            intent.putExtra("event_obj", event)
            startActivity(intent)
        } else {
            Utils.showToast(R.string.eventWithoutTickets, true)
        }
    }
}
