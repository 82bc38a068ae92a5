/*
 * Shows how many tickets were sold and accepted for one event, and lets the user check a ticket by
 * typing its code or by opening a scanner. onCreate reads the event from the launching intent and
 * builds a TicketManager for its id. Each onStart and each swipe-to-refresh calls updateEvent,
 * which queues a NumberOfTicketsJSONRequest. On success the counts are stored and updateViews
 * shows them; on error the listener only restores the layout. On API 23 and above, camera access
 * first goes through a runtime permission request, whose answer comes back in
 * onRequestPermissionsResult.
 */
package com.sollelia.presentation.activity

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuItemCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.Response
import com.android.volley.VolleyError
import com.sollelia.R
import com.sollelia.api.NumberOfTicketsJSONRequest
import com.sollelia.entity.Event
import com.sollelia.entity.TicketsCount
import com.sollelia.model.TicketManager
import com.sollelia.presentation.activity.scanner.impl.ScannerActivity
import com.sollelia.utils.L
import com.sollelia.utils.RequestQueueUtil
import com.sollelia.utils.Utils
import com.sollelia.utils.VolleySuccessListener
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.json.JSONObject

class TicketInfoActivity : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener {
    companion object {
        /**
         * Request code given to requestPermissions and matched again in
         * onRequestPermissionsResult.
         */
        private const val PERMISSION_REQUEST = 5
    }

    private lateinit var ticketManager: TicketManager
    private var mEvent: Event? = null

    /**
     * Counts from the last successful response; notAllowed is derived as all minus allowed, so 120
     * sold with 45 accepted shows 75.
     */
    private var all = 0
    private var allowed = 0
    private var notAllowed = 0

    /**
     * Declared with a getter, so every read builds a new listener object, one per request made in
     * updateEvent.
     */
    private val successEventListener: VolleySuccessListener<TicketsCount, JSONObject>
        get() = object : VolleySuccessListener<TicketsCount, JSONObject>() {
            override fun onResult(response: TicketsCount) {
                all = response.ticketSold
                allowed = response.ticketAccept
                notAllowed = all - allowed
                updateViews()
            }
        }

    private val errorListener: Response.ErrorListener
        get() = object : Response.ErrorListener {
            override fun onErrorResponse(e: VolleyError?) {
                // Only an error with a message shows a toast; every error shows the layout, hides
                // the progress bar and stops the refresh indicator.
                if (e?.message != null) {
                    L.d(e.message)
                    Utils.showToast(e.message)
                }
                Utils.setVisibility(findViewById<View>(R.id.liteLayout), true, true)
                Utils.setVisibility(findViewById<View>(R.id.progressBar), false, true)
                val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                swipeRefreshLayout.isRefreshing = false
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ticket_info)
        mEvent = intent.getParcelableExtra("event_obj")
        // The !! throws if the intent has no "event_obj" extra, so the activity cannot start
        // without an event.
        ticketManager = TicketManager(this@TicketInfoActivity, null, mEvent!!.eventId)
        initViews()
    }

    override fun onStart() {
        super.onStart()
        // Runs every time the activity becomes visible, including on return from ScannerActivity,
        // so the counts are fetched again each time.
        updateEvent()
    }

    override fun onDestroy() {
        // The manager is released before the framework tears the activity down.
        ticketManager.release()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val actionMenuItem = menu.add("Write")
    
        actionMenuItem.setIcon(R.drawable.square_edit_outline)
        actionMenuItem.setOnMenuItemClickListener {
            openWriteDialog()
            // Returning false does not consume the click, so the framework can still pass the item
            // on to onOptionsItemSelected, which hands it to super.
            false
        }
        // The icon always stays in the action bar.
        MenuItemCompat.setShowAsAction(actionMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // An empty grantResults array, as when the request is cancelled, is handled the same
            // as a denial.
            PERMISSION_REQUEST -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCameraActivity()
            } else {
                Utils.showToast(R.string.denied_access_to_camera)
            }
            else -> {
            }
        }
    }

    override fun onRefresh() {
        updateEvent()
    }

    private fun initViews() {
        val scannerButton =
            findViewById<FloatingActionButton>(R.id.scannerButton)
        scannerButton!!
            .setOnClickListener { openCamera() }
        Utils.setVisibility(findViewById<View>(R.id.progressBar), true, true)
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setOnRefreshListener(this)

        if (mEvent != null) {
            initActionBar(mEvent!!.name)
        }
    }

    private fun updateEvent() {
        // The empty-state view is hidden before each fetch; the progress bar is hidden again in
        // updateViews or errorListener.
        Utils.setVisibility(findViewById<View>(R.id.ivEmpty), false, true)
        if (mEvent != null) {
            val eventId = mEvent!!.eventId
            RequestQueueUtil.addRequest(this, NumberOfTicketsJSONRequest(eventId, successEventListener, errorListener), true)
        }
    }

    private fun initActionBar(name: String?) {
        val actionBar = supportActionBar
        if (actionBar != null) {
            // A null or blank event name keeps the action bar's default title.
            if (name != null && !name.isBlank()) {
                actionBar.title = name
            }
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun openWriteDialog() {
        val dialog = Dialog(this@TicketInfoActivity)
        val r = Rect()
        window.decorView.getWindowVisibleDisplayFrame(r)
        val inflater = getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.type_code_layout, null)
        // The dialog content is sized to 80% of the visible window width, so a 1080 px frame gives
        // a minimum width of 864 px.
        layout.minimumWidth = (r.width() * 0.8f).toInt()
        dialog.setContentView(layout)
        val editCode = dialog.findViewById<EditText>(R.id.edtCode)
        val btnOk = dialog.findViewById<Button>(R.id.btnOk)
        btnOk.setOnClickListener {
            // Codes are lowercased before lookup. Empty input just closes the dialog. One to four
            // characters shows a qr_error toast and keeps the dialog open. Five or more characters
            // are passed to findTicket, and then the dialog closes.
            val code = editCode.text.toString().toLowerCase()
            if (code.isEmpty()) {
                dialog.dismiss()
            } else if (code.length < 5) {
                Utils.showToast(getString(R.string.qr_error), true)
            } else {
                ticketManager.findTicket(code, "ticket")
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    private fun openCamera() {
        // Runtime permissions exist only from API 23 (M); on older versions the camera permission
        // is granted at install, so the scanner opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                    arrayOf(Manifest.permission.CAMERA),
                    PERMISSION_REQUEST
                )
            } else {
                openCameraActivity()
            }
        } else {
            openCameraActivity()
        }
    }

    private fun openCameraActivity() {
        val intent = Intent(applicationContext, ScannerActivity::class.java)
        // The scanner receives the event id, start time and face-scan flag as extras; mEvent!! is
        // non-null here because onCreate already required it.
        intent.putExtra("event_id", mEvent!!.eventId)
        intent.putExtra("event_time", mEvent!!.whenStart)
        intent.putExtra("supports_face_scan", mEvent!!.supportsFaceScan)
        startActivity(intent)
    }

    /**
     * Writes the three stored counts into their text views. It then shows the layout, hides the
     * progress bar and stops the refresh indicator, the same final state that errorListener sets
     * when a request fails.
     */
    private fun updateViews() {
        val tvAll = findViewById<TextView>(R.id.allCount)
        tvAll.text = all.toString()
        val tvAllowed = findViewById<TextView>(R.id.allAllowed)
        tvAllowed.text = allowed.toString()
        val tvNotAllowed = findViewById<TextView>(R.id.allNotAllowed)
        tvNotAllowed.text = notAllowed.toString()
        Utils.setVisibility(findViewById<View>(R.id.liteLayout), true, true)
        Utils.setVisibility(findViewById<View>(R.id.progressBar), false, true)
        val swipeRefreshLayout =
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout.isRefreshing = false
    }
}
