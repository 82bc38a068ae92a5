/*
 * Shows one user's profile, fetched over the network by the id passed in the launching intent
 * under USER_ID. onCreate sets up the action bar and swipe-to-refresh, hides the content and shows
 * a progress bar, then loadData sends a ProfileJSONRequest; onRefresh repeats that same path. On
 * success the JSON is parsed with Gson into the shared profile field, its id is set to the
 * requested one, and showData fills the avatar, contact rows, work fields and status blocks; on
 * failure checkError shows a server or Volley message. Contact rows get this activity as click
 * listener only when their value is present, and onClick routes each to a method that builds an
 * intent from that same profile field.
 */
package com.sollelia.presentation.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Response
import com.android.volley.VolleyError
import com.sollelia.R
import com.sollelia.api.ProfileJSONRequest
import com.sollelia.entity.MessageStatusError
import com.sollelia.entity.Profile
import com.sollelia.utils.GsonUtils
import com.sollelia.utils.L
import com.sollelia.utils.PicassoLoader
import com.sollelia.utils.RequestQueueUtil
import com.sollelia.utils.Utils
import com.google.gson.Gson

import java.util.regex.Pattern

import kotlinx.android.synthetic.main.profile_fragment.*

import org.json.JSONObject

class ProfileActivity : AppCompatActivity(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Re-read from the launching intent on every load, so a refresh always asks for the same user.
     */
    private var userId: String? = null
    /**
     * Stays null until a response parses; every display and open method below checks it before
     * use.
     */
    private var profile: Profile? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before initViews, because the synthetic view properties look up views in this
        // inflated layout.
        setContentView(R.layout.profile_fragment)
        initViews()
        loadData()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home item is the up arrow enabled in initActionBar; pressing it closes this screen.
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onClick(v: View?) {
        if (v == null) {
            return
        }

        val viewId = v.id
        // Compares against the ids of the synthetic views; each branch matches a listener set in
        // initContactInfo or inflateProfile, so a row without a value never reaches here.
        if (viewId == facebookShowProfile.id) {
            openFacebookProfile()
        } else if (viewId == profileGPlusL.id) {
            openGPlusProfile()
        } else if (viewId == profileWebL.id) {
            openProfileSite()
        } else if (viewId == profileEMailL.id) {
            openProfileEmail()
        } else if (viewId == profileSkype.id) {
            openProfileSkype()
        } else if (viewId == callButton.id) {
            phoneUser()
        }
    }

    /**
     * Pull-to-refresh sends the same request again; both response listeners clear the refreshing
     * spinner.
     */
    override fun onRefresh() {
        loadData()
    }

    private fun initViews() {
        initActionBar()

        swipeRefreshLayout.setOnRefreshListener(this) //enable swipe-to-refresh listener
        // Content stays hidden and the progress bar shown until the first response arrives.
        Utils.setVisibility(scrollView, false, true)
        Utils.setVisibility(progressBar, true, true)
    }

    private fun loadData() {
        userId = intent.getStringExtra(USER_ID)
        // A missing or blank id sends no request at all.
        if (!userId.isNullOrBlank()) {
            Utils.setVisibility(ivEmpty, false, true)

            // userId was just checked non-blank, so the assertion holds.
            loadUserProfile(userId!!)
        }
    }

    private fun initActionBar() {
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.title = getString(R.string.profile)
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun loadUserProfile(id: String) {
        val request = ProfileJSONRequest(id, null,
                Response.Listener { successResponse: JSONObject ->
                    swipeRefreshLayout!!.isRefreshing = false
                    Utils.setVisibility(progressBar, false, true)

                    // A parse exception, or GsonUtils returning no Gson, leaves entity null, which
                    // is then handled the same as an empty response.
                    var entity: Profile? = null
                    try {
                        val gson = GsonUtils.getGson()
                        gson?.let {
                            entity = gson.fromJson(successResponse.toString(), Profile::class.java)
                        }
                    } catch (e: Exception) {
                        L.e(e.message)
                    }
                    profile = entity
                    if (profile == null) {
                        Utils.showToast(R.string.successully_empty_response)
                        Utils.setVisibility(ivEmpty, true, true)
                        return@Listener
                    }
                    Utils.setVisibility(scrollView, true, true)
                    // The requested id is written into the parsed object, so it carries the id
                    // whether or not the JSON had one.
                    profile!!.id = id
                    showData()
                },
                Response.ErrorListener { error ->
                    run {
                        L.e("changeTicketStatus : " + error)
                        // Shows a toast first, then switches to the empty image and stops both
                        // progress indicators.
                        checkError(error)
                        Utils.setVisibility(ivEmpty, true, true)
                        Utils.setVisibility(progressBar, false, true)
                        swipeRefreshLayout!!.isRefreshing = false
                    }
                })
        RequestQueueUtil.addRequest(applicationContext, request, false)
    }

    private fun showData() {
        // Each step reads the profile field set by the success listener, so this must run only
        // after it is assigned.
        loadAvatar()
        initContactInfo()
        inflateProfile()
        initStatusView()
    }

    /**
     * With no network response, the Volley message is shown. Otherwise the body is read as
     * MessageStatusError and its comment is shown. A null or empty message, or a body that is not
     * such JSON, shows no toast.
     */
    private fun checkError(volleyError: VolleyError) {
        val errorMessageFromServer = when {
            // With no network response, for example on a timeout or lost connection, only the
            // Volley message is available.
            volleyError.networkResponse == null -> volleyError.message
            else -> {
                val respData = volleyError.networkResponse.data
                val entity = convertErrorJsonToObjectResult(respData)
                when {
                    // An empty comment is mapped to null so that no blank toast is shown.
                    entity?.comment.isNullOrEmpty() -> null
                    else -> entity?.comment
                }
            }
        }

        if (!errorMessageFromServer.isNullOrBlank()) {
            Utils.showToast(errorMessageFromServer)
        }
    }

    private fun convertErrorJsonToObjectResult(data: ByteArray): MessageStatusError? {
        return try {
            // The bytes are decoded with the platform default charset; malformed JSON throws and
            // is logged, giving null.
            return Gson().fromJson(String(data), MessageStatusError::class.java)
        } catch (e: Exception) {
            Log.e(Companion.javaClass.name, "convertErrorJsonToObjectResult", e)
            null
        }
    }

    private fun loadAvatar() {
        if (profile != null) {
            PicassoLoader.loadBigAvatar(imgUserAvatarDrawer, profile!!.avatarUrl, profile!!.firstName, profile!!.lastName)
        }
    }

    private fun initContactInfo() {
        // Stays true unless at least one of the five contact values is non-blank; then the whole
        // contact block is hidden.
        var hide = true
        if (profile != null) {
            if (!profile!!.facebook.isNullOrBlank()) {
                Utils.setVisibility(profileFacebookL, true)
                facebookShowProfile.setOnClickListener(this)
                hide = false
            }
            if (!profile!!.gplus.isNullOrBlank()) {
                Utils.setVisibility(profileGPlusL, true)
                Utils.setVisibility(viewGP, true)
                profileGPlusL.setOnClickListener(this)
                hide = false
            }
            if (!profile!!.site.isNullOrBlank()) {
                Utils.setVisibility(profileWebL, true)
                Utils.setVisibility(viewW, true)
                Utils.setVisibility(textViewWemLabel, true)
                textViewWemLabel.text = profile!!.site
                profileWebL.setOnClickListener(this)
                hide = false
            }
            if (!profile!!.email.isNullOrBlank()) {
                Utils.setVisibility(profileEMailL, true)
                Utils.setVisibility(viewE, true)
                textViewEmailLabel.text = profile!!.email
                profileEMailL.setOnClickListener(this)
                hide = false
            }
            if (!profile!!.skype.isNullOrBlank()) {
                Utils.setVisibility(profileSkype, true)
                Utils.setVisibility(viewS, true)
                textViewSkypeLabel.text = profile!!.skype
                profileSkype.setOnClickListener(this)
                hide = false
            }
        }
        Utils.setVisibility(scrollViewProfile, !hide, true)
    }

    private fun inflateProfile() {
        if (profile != null) {
            // Name, company and position are set from the profile as they are, without the blank
            // checks used for the other fields.
            nameTextView.text = "${profile!!.firstName} ${profile!!.lastName}"
            CompanyText.text = profile!!.company
            PositionText.text = profile!!.position

            // The phone row and the call listener are set only for a non-blank number; phoneUser
            // validates the format again on tap.
            if (!profile!!.phone.isNullOrBlank()) {
                Utils.setVisibility(textViewPhoneLabel, true)
                Utils.setVisibility(viewG, true)
                textViewPhoneLabel.text = profile!!.phone
                callButton.setOnClickListener(this)
            }

            // my work stuff
            if (profile!!.company.isNullOrBlank()
                    && profile!!.position.isNullOrBlank()
                    && profile!!.tags.isNullOrBlank()
                    && profile!!.countries.isNullOrBlank()
                    && profile!!.hobby.isNullOrBlank()) {
                // Reached only when company, position, tags, countries and hobby are all null or
                // blank, hiding the whole work block.
                Utils.setVisibility(workLayout, false, true)
            } else {
                Utils.setVisibility(workLayout, true)
            }
            // Each work field is shown or hidden on every call, so a refresh updates rows that
            // changed between loads.
            if (!profile!!.company.isNullOrBlank()) {
                Utils.setVisibility(companyField, true)
                company_text_view.text = profile!!.company
            } else {
                Utils.setVisibility(companyField, false, true)
            }
            if (!profile!!.position.isNullOrBlank()) {
                Utils.setVisibility(position_field, true)
                position_text_view.text = profile!!.position
            } else {
                Utils.setVisibility(position_field, false, true)
            }
            if (!profile!!.tags.isNullOrBlank()) {
                Utils.setVisibility(business_field, true)
                business_text_view.text = profile!!.tags
            } else {
                Utils.setVisibility(business_field, false, true)
            }
            if (!profile!!.countries.isNullOrBlank()) {
                Utils.setVisibility(country_field, true)
                country_text_view.text = profile!!.countries
            } else {
                Utils.setVisibility(country_field, false, true)
            }
            if (!profile!!.hobby.isNullOrBlank()) {
                Utils.setVisibility(hobby_field, true)
                hobby_text_view.text = profile!!.hobby
            } else {
                Utils.setVisibility(hobby_field, false, true)
            }
        }
    }

    /**
     * The status and help texts each toggle their own header and text view; the outer status
     * layout is hidden only when both are blank.
     */
    private fun initStatusView() {
        if (profile == null) return
        var hide = true
        var status = profile?.status
        if (status.isNullOrBlank()) {
            Utils.setVisibility(about_myself, false, true)
            Utils.setVisibility(my_interests_status_text_view, false, true) // hide status block
        } else {
            my_interests_status_text_view.text = profile?.status
            Utils.setVisibility(about_myself, true, true)
            Utils.setVisibility(my_interests_status_text_view, true, true)
            hide = false
        }
        // The same variable is reused to hold the help text.
        status = profile?.help
        if (status.isNullOrBlank()) {
            Utils.setVisibility(my_interests_header_text_view, false, true)
            Utils.setVisibility(about_myself_status_text_view, false, true) // hide status block
        } else {
            about_myself_status_text_view.text = profile?.help
            Utils.setVisibility(my_interests_header_text_view, true, true)
            Utils.setVisibility(about_myself_status_text_view, true, true)
            hide = false
        }
        Utils.setVisibility(profile_status_layout, !hide, true)
    }

    private fun openFacebookProfile() {
        if (profile != null) {
            val address = profile!!.facebook // address link
            if (address.isNullOrBlank()) {
                return
            }

            val profileUrl = when {
                address!!.contains("facebook.com") -> address
                else -> "https://www.facebook.com/" + address
            }

            if (profileUrl.isNullOrBlank()) {
                return
            }

            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(profileUrl))
            // If no activity can open the built URL, the intent falls back to the raw stored
            // value, which no app may handle either.
            if (packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size == 0) {
                intent.data = Uri.parse(address)
            }
            try {
                // If no app accepts the view intent, the exception is only logged and the tap does
                // nothing visible.
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                L.e(e.toString())
            }
        }
    }

    private fun openGPlusProfile() {
        if (profile != null) {
            if (profile!!.gplus.isNullOrBlank()) {
                return
            }

            try {
                // The stored value is used directly as the URI, with no scheme added as in
                // openProfileSite.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(profile!!.gplus))
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                L.e(e.toString())
            }
        }
    }

    private fun openProfileSite() {
        if (profile != null) {
            if (profile!!.site.isNullOrBlank()) {
                return
            }

            try {
                var link = profile!!.site
                if (!profile!!.site!!.contains("http")) {
                    link = "http://$link"
                }

                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                L.e(e.toString())
            }
        }
    }

    private fun openProfileEmail() {
        try {
            if (profile == null || profile!!.email.isNullOrBlank()) {
                return
            }

            val link = "mailto:" + profile!!.email
            val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(link))
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            L.e(e.toString())
        }
    }

    private fun openProfileSkype() {
        profile?.let {
            if (it.skype.isNullOrBlank()) return

            try {
                // Builds a "skype:" URI from the stored name; without an app for that scheme,
                // startActivity throws and the error is logged.
                val link = "skype:" + it.skype
                val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(link))
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                L.e(e.toString())
            }

        }
    }

    private fun phoneUser() {
        profile?.let {
            // Checks the stored number with isPhoneValid and tells the user when it is missing or
            // badly formed.
            val isPhoneNumberValid = isPhoneValid(profile!!.phone)
            if (!isPhoneNumberValid) {
                Utils.showToast(R.string.user_profile_havent_phone_number)
                return
            }

            val link = "tel:" + profile!!.phone

            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse(link)
            // Вот такая защита от вылетов
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            } else {
                Utils.showToast(R.string.device_doesnt_support_phone_calls)
            }
        }
    }

    /**
     * Trims characters up to and including the space from both ends, like String.trim, then
     * requires 9 to 15 characters that are digits, '-' or '+'. For example "  +380-44-123 " trims
     * to "+380-44-123", 11 characters, so it is valid; "+1 555 0100" keeps its inner spaces and
     * fails.
     */
    private fun isPhoneValid(phone: String?): Boolean {
        // проверяем номер на пробелы
        if (phone.isNullOrBlank()) return false

        phone?.let {
            var right = phone.length - 1
            var left = 0

            // проверка пробелов слева от строки
            var trimLeft = true

            // The number is known not to be blank, so a non-blank character exists and the loop
            // stops with left at most right.
            while (left <= right) {
                // Reads from the left end until the first non-blank character, then switches to
                // reading from the right end.
                val valueToChar = if (trimLeft) phone[left] else phone[right]

                // пробел и управляющие символы
                val isBlank = valueToChar <= ' '
                if (trimLeft) {
                    if (isBlank) {
                        left++
                    } else {
                        trimLeft = false
                    }
                } else {
                    if (isBlank) {
                        right--
                    } else {
                        break
                    }
                }
            }

            // проверка номера в правильности формата
            return Pattern.compile("^[0-9-+]{9,15}$", Pattern.CASE_INSENSITIVE).matcher(phone.subSequence(left, right + 1).toString()).matches()
        }

        return false
    }

    companion object {
        /**
         * Intent extra key for the user id; it is read with getStringExtra, so callers must put
         * the id as a String.
         */
        const val USER_ID = "user_id"
    }
}
