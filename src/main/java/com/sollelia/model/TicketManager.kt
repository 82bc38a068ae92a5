/*
 * Checks a scanned ticket or profile QR code against the server for one event, then shows the
 * outcome in a dialog with a confirm or error tone. findTicket stores the code and queues a
 * TicketStatusJSONRequest. The success listener parses the JSON into a TicketStatusResponse and
 * routes it by code type to the ticket or profile message builders. The error listener maps Volley
 * errors to NetworkErrorContract codes and shows them in a ticket dialog. Each dialog is built by
 * initDialog, filled in, then wired by setListeners so closing it stops sounds and calls
 * closeDialog. One ToneGenerator serves every scan until release frees it, and mSoundIndex records
 * which SoundManager sound to stop.
 */
package com.sollelia.model

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.media.ToneGenerator
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.android.volley.NoConnectionError
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.sollelia.R
import com.sollelia.api.TicketStatusJSONRequest
import com.sollelia.entity.MessageStatusError
import com.sollelia.entity.TicketStatusResponse
import com.sollelia.interfaces.TicketsDialog
import com.sollelia.presentation.view.RoundedImageView
import com.sollelia.utils.L
import com.sollelia.utils.NetworkErrorContract
import com.sollelia.utils.ProfileQrContract
import com.sollelia.utils.RequestQueueUtil
import com.sollelia.utils.SoundManager
import com.sollelia.utils.TicketQrContract
import com.sollelia.utils.Utils
import com.google.gson.Gson
import com.squareup.picasso.Picasso

import org.json.JSONObject

/**
 * The Activity supplies resources, the window size and the layout inflater. cameraListener may be
 * null, in which case closing a dialog and the profile button notify no one.
 */
class TicketManager(
    context: Activity,
    private val cameraListener: TicketsDialog?,
    private val eventId: Long,
) {

    /**
     * HINT, TICKET and PROFILE pick both the dialog layout in getTypeOfLayout and the result
     * routing in showMessage. TONE_DURATION is the tone length in milliseconds.
     */
    companion object {
        private val TAG = TicketManager::class.java.simpleName
        private const val TONE_DURATION = 500
        const val HINT = "hint"
        const val TICKET = "ticket"
        const val PROFILE = "profile"
    }

    /**
     * Held as nullable although the constructor takes a non-null Activity, so every use goes
     * through a null assertion.
     */
    private val context: Activity? = context
    /**
     * Created once with the manager and shared by every scan. After release it is null, so every
     * later startTone or stopTone call is skipped.
     */
    private var mToneGenerator: ToneGenerator? = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 200)
    /**
     * Set to OK or ERROR each time a tone plays, so sendOkEvent stops the matching SoundManager
     * sound.
     */
    private var mSoundIndex = SoundManager.Const.OK
    /**
     * The code from the latest online check. The profile dialog's button opens this code, so it
     * must be set before the response arrives.
     */
    private var scanCode: String? = null


    /**
     * Offline, only a toast is shown. No request is sent and no dialog opens, so closeDialog is
     * never called for that scan.
     */
    fun findTicket(code: String, codeType: String) {
        if (Utils.isOnline()) {
            this.scanCode = code
            checkTicketOnline(code, codeType)
        } else {
            Utils.showToast(R.string.for_scanning_you_need_be_online, true)
        }
    }

    /**
     * Shows the hint layout at half the visible window width. If initDialog fails, nothing is
     * shown and no listeners are set.
     */
    fun showHintDialogToScanQrTicket() {
        try {
            val dialog = Dialog(context!!)
            if (initDialog(dialog, HINT)) return
            setListeners(dialog)
            dialog.show()
        } catch (e: WindowManager.BadTokenException) {
            // Showing a dialog after the Activity window is gone throws BadTokenException; it is
            // logged and the dialog is dropped.
            Log.e(TAG, e.toString())
        }
    }

    private fun checkTicketOnline(code: String, codeType: String) {
        // Each request gets its own listeners, so the success listener keeps the codeType this
        // scan was sent with.
        val request = TicketStatusJSONRequest(
            code, codeType, "$eventId", successfullyTicketsListener(codeType),
            errorTicketsListener()
        )
        RequestQueueUtil.addRequest(context!!, request, false)
    }

    private fun errorTicketsListener(): Response.ErrorListener {
        return Response.ErrorListener { error ->
            L.e("changeTicketStatus : $error")
            // Error results are always shown as a ticket dialog, even when a profile code was
            // scanned.
            checkError(error)
        }
    }

    // -11: error response, -12: no connection, -13: timeout
    private fun checkError(error: VolleyError) {
        // With no HTTP response, the error class picks the code. A NoConnectionError gives
        // NO_CONNECTION_ERROR and a null message; any other class gives ERROR_RESPONSE plus
        // Volley's message. With an HTTP response, the body's comment is used when it is
        // non-empty.
        var message: String? = null
        val code: Int = if (error.networkResponse == null) {
            if (error is NoConnectionError) NetworkErrorContract.NO_CONNECTION_ERROR
            else if (error is TimeoutError) NetworkErrorContract.TIMEOUT_ERROR
            else {
                message = error.message
                NetworkErrorContract.ERROR_RESPONSE
            }
        } else {
            // The body is decoded as UTF-8 JSON. If parsing fails, or the comment is empty,
            // message stays null and informDialog shows the generic error text.
            val data = error.networkResponse.data
            val response = convertErrorJsonToObjectResult(data)
            if (response != null && !response.comment.isNullOrEmpty()) {
                message = response.comment
            }
            NetworkErrorContract.ERROR_RESPONSE
        }
        showTicketMessage(code, message)
    }

    private fun successfullyTicketsListener(codeType: String): Response.Listener<JSONObject> {
        // The message starts as the empty-response string and is replaced only by error.message
        // from the body.
        return Response.Listener {
            L.d("successfullyTicketsListener : $it")
            var message = context!!.resources.getString(R.string.successully_empty_response)
            val responseObj = convertSuccessfullyJsonToObjectResult(it)
            // -10: response without status code
            val status = when {
                responseObj == null -> NetworkErrorContract.SUCCESSFULLY_EMPTY_RESPONSE
                responseObj.statusCode != null -> responseObj.statusCode!!
                else -> NetworkErrorContract.SUCCESSFULLY_EMPTY_RESPONSE
            }
            if (responseObj?.error?.message != null) {
                message = responseObj.error?.message!!
            }
            showMessage(codeType, status, message, responseObj)
        }
    }

    /**
     * A codeType other than TICKET or PROFILE matches no branch, so no dialog or tone follows.
     */
    private fun showMessage(
        codeType: String, status: Int,
        message: String?, responseObj: TicketStatusResponse?
    ) {
        if (context == null) {
            Utils.showToast("context == null")
            return
        }
        when (codeType) {
            TICKET -> showTicketMessage(status, message)
            PROFILE -> showProfileMessage(status, message, responseObj)
        }
    }

    private fun showProfileMessage(status: Int, message: String?, responseObj: TicketStatusResponse?) {
        try {
            val dialog = Dialog(context!!, R.style.DialogStyle)
            // Only an OK status gets the profile layout with name and avatar. Any other status
            // reuses the ticket layout, filled by the profile-specific error mapping.
            if (TicketQrContract.OK == status) {
                if (initDialog(dialog, PROFILE)) return
                showSuccessfullyProfileDialog(dialog, responseObj)
            } else {
                if (initDialog(dialog, TICKET)) return
                checkProfileErrorMessage(dialog, status, message)
            }
            setListeners(dialog)
            dialog.show()
        } catch (e: WindowManager.BadTokenException) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * A null response leaves both name and avatar URL null, which hides the name and shows the
     * default profile image.
     */
    private fun showSuccessfullyProfileDialog(
        dialog: Dialog,
        responseObj: TicketStatusResponse?
    ) {
        var fullName: String? = null
        val avatarUrl: String?
        if (responseObj != null) {
            fullName = getFullName(responseObj)
            avatarUrl = responseObj.avatarUrl
        } else {
            // fullName is still null here, so avatarUrl becomes null as well.
            avatarUrl = fullName
        }
        prepareProfileDialog(dialog, fullName, avatarUrl)
        accessAllowed()
    }

    /**
     * Last name comes first, and a space is added only when both parts are present. For example,
     * "Smith" and "Ann" give "Smith Ann", only "Ann" gives "Ann", and two blanks give "".
     */
    private fun getFullName(response: TicketStatusResponse): String {
        val lastName = if (!response.lastName.isNullOrBlank()) response.lastName!! else ""
        val firstName = if (!response.firstName.isNullOrBlank()) if (lastName.isBlank()) response.firstName!! else " ${response.firstName!!}" else ""
        return lastName + firstName
    }

    /**
     * Used both for ticket scan results and for every Volley error from checkError.
     */
    private fun showTicketMessage(status: Int, message: String?) {
        try {
            val dialog = Dialog(context!!, R.style.DialogStyle)
            if (initDialog(dialog, TICKET)) return
            checkTicketMessage(dialog, status, message)
            setListeners(dialog)
            dialog.show()
        } catch (e: WindowManager.BadTokenException) {
            Log.e(TAG, e.toString())
        }
    }

    private fun checkTicketMessage(dialog: Dialog, status: Int, message: String?) {
        // On success the ticket layout is shown as inflated and only the confirm tone plays.
        if (TicketQrContract.OK == status) {               //Valid (passed)
            accessAllowed()
            return
        }
        if (NetworkErrorContract.SUCCESSFULLY_EMPTY_RESPONSE == status) {
            // The message comes from the success listener and is never null there. The status
            // number is appended to it, for example the empty-response string followed by
            // SUCCESSFULLY_EMPTY_RESPONSE.
            accessDenied(dialog, message + status)
            return
        }
        // Known ticket codes map to localized texts. Any code left unmatched here falls through to
        // the network and unknown-status handling below.
        val resourceInt: Int? = when (status) {
            TicketQrContract.FIELD_NOT_FOUND -> R.string.field_not_found
            TicketQrContract.AUTH_ERROR -> R.string.auth_error
            TicketQrContract.ALREADY_ENTER -> R.string.ticket_already_pass
            TicketQrContract.YOU_DONT_HAVE_PERMISSION -> R.string.dont_have_access_to_scan_event
            TicketQrContract.TICKET_NOT_FOUND -> R.string.ticket_not_found
            TicketQrContract.TICKET_NOT_PAID -> R.string.ticket_not_paid
            TicketQrContract.SYSTEM_ERROR -> R.string.system_error
            TicketQrContract.TICKET_WAS_DELETED -> R.string.ticket_was_deleted
            TicketQrContract.BAD_TICKET -> R.string.bad_ticket
            else -> null
        }
        if (resourceInt != null) {
            accessDenied(dialog, context!!.resources.getString(resourceInt))
            return
        }
        // Network codes reach this point only through checkError. Any other status shows the
        // unknown-status text with the number appended.
        when (status) {
            NetworkErrorContract.TIMEOUT_ERROR,
            NetworkErrorContract.NO_CONNECTION_ERROR,
            NetworkErrorContract.ERROR_RESPONSE ->
                informDialog(dialog, status, message)
            else -> accessDenied(dialog, "${context!!.resources.getString(R.string.unknown_status)}$status")
        }
    }

    /**
     * Reached only for non-OK profile statuses and follows the same order as checkTicketMessage.
     * Ticket-only codes such as ALREADY_ENTER are not mapped here and end up as an unknown status.
     */
    private fun checkProfileErrorMessage(dialog: Dialog, status: Int, message: String?) {
        if (NetworkErrorContract.SUCCESSFULLY_EMPTY_RESPONSE == status) {
            accessDenied(dialog, message + status)
            return
        }
        val resourceInt: Int? = when (status) {
            TicketQrContract.FIELD_NOT_FOUND -> R.string.field_not_found
            TicketQrContract.AUTH_ERROR -> R.string.auth_error
            ProfileQrContract.USER_NOT_FOUND -> R.string.user_not_found
            ProfileQrContract.EVENT_NOT_FOUND -> R.string.event_not_found
            ProfileQrContract.USER_NOT_EXIST_ON_EVENT -> R.string.user_not_exist_on_event
            else -> null
        }
        if (resourceInt != null) {
            accessDenied(dialog, context!!.resources.getString(resourceInt))
            return
        }
        when (status) {
            NetworkErrorContract.TIMEOUT_ERROR,
            NetworkErrorContract.NO_CONNECTION_ERROR,
            NetworkErrorContract.ERROR_RESPONSE ->
                informDialog(dialog, status, message)
            else -> accessDenied(dialog, "${context!!.resources.getString(R.string.unknown_status)}$status")
        }
    }

    /**
     * Shows an info icon and a black title instead of the red access-denied look, while still
     * playing the error tone.
     */
    private fun informDialog(dialog: Dialog, status: Int, comment: String?) {
        val textViewMessage = dialog.findViewById<TextView>(R.id.textViewMessage)
        textViewMessage.visibility = View.VISIBLE
        val textViewTicketNotFoundMsg = dialog.findViewById<TextView>(R.id.textViewTicketNotFoundMsg)
        textViewTicketNotFoundMsg.visibility = View.VISIBLE
        val res = context!!.resources

        val imageViewTicketDialogImg = dialog.findViewById<ImageView>(R.id.imageViewTicketDialogImg)
        imageViewTicketDialogImg.setImageDrawable(res.getDrawable(R.drawable.ic_info))

        val textViewTicketDialogTitle =
            dialog.findViewById<TextView>(R.id.textViewTicketDialogTitle)
        textViewTicketDialogTitle.text = res.getString(R.string.info)
        textViewTicketDialogTitle.setTextColor(res.getColor(android.R.color.black))

        // Timeout and no-connection use fixed texts and ignore comment. Only ERROR_RESPONSE shows
        // the server comment, or the generic text followed by the status number, for example the
        // error_response string plus the ERROR_RESPONSE code.
        when (status) {
            NetworkErrorContract.TIMEOUT_ERROR -> {
                textViewMessage.text = context!!.resources.getString(R.string.timeout_error)
                textViewTicketNotFoundMsg.text = context!!.resources.getString(R.string.bad_internet_connection)
            }
            NetworkErrorContract.NO_CONNECTION_ERROR -> {
                textViewMessage.text = context!!.resources.getString(R.string.no_internet_connection)
                textViewTicketNotFoundMsg.text =
                        context!!.resources.getString(R.string.please_connect_to_the_internet)
            }
            NetworkErrorContract.ERROR_RESPONSE ->
                textViewMessage.text = if (comment.isNullOrBlank()) {
                    "${context!!.resources.getString(R.string.error_response)}$status"
                } else comment
        }
        soundError()
    }

    private fun soundError() {
        // mSoundIndex is set before the tone so a later sendOkEvent stops the error sound.
        mSoundIndex = SoundManager.Const.ERROR
        mToneGenerator?.startTone(ToneGenerator.TONE_SUP_ERROR, TONE_DURATION)
    }

    /**
     * Shows the message with a not-allowed icon and a red title, then plays the error tone.
     * Resources come from the dialog's own context.
     */
    private fun accessDenied(dialog: Dialog, message: String?) {
        val ticketNotFoundMsg = dialog.findViewById<TextView>(R.id.textViewTicketNotFoundMsg)
        ticketNotFoundMsg.visibility = View.VISIBLE
        val textViewMessage = dialog.findViewById<TextView>(R.id.textViewMessage)
        textViewMessage.visibility = View.VISIBLE
        textViewMessage.text = message
        val res = dialog.context.resources

        val imageViewTicketDialogImg = dialog.findViewById<ImageView>(R.id.imageViewTicketDialogImg)
        imageViewTicketDialogImg.setImageDrawable(res.getDrawable(R.drawable.ic_not_allowed))

        val textViewTicketDialogTitle =
            dialog.findViewById<TextView>(R.id.textViewTicketDialogTitle)
        textViewTicketDialogTitle.text = res.getString(R.string.no_ticket_found_title)
        textViewTicketDialogTitle.setTextColor(res.getColor(R.color.red))
        soundError()
    }

    private fun accessAllowed() {
        // Only the tone and the sound index change; the dialog's views are left as inflated.
        mSoundIndex = SoundManager.Const.OK
        mToneGenerator?.startTone(ToneGenerator.TONE_SUP_CONFIRM, TONE_DURATION)
    }

    private fun setListeners(dialog: Dialog) {
        try {
            // Cancelling the dialog, including through clickDialog, stops sounds and notifies
            // closeDialog.
            dialog.setOnCancelListener {
                sendOkEvent()
            }
            // findViewById returns null when the inflated layout lacks the id, and the safe call
            // then skips that listener.
            val btnOk = dialog.findViewById<Button>(R.id.btnOk)
            btnOk?.setOnClickListener {
                clickDialog(dialog)
            }
            val textViewMsg = dialog.findViewById<TextView>(R.id.textViewMessage)
            textViewMsg?.setOnClickListener {
                clickDialog(dialog)
            }
        } catch (e: NullPointerException) {
            sendOkEvent()
            Log.e(TAG, e.toString())
        }
    }

    /**
     * Cancels the dialog and then stops sounds and notifies the listener.
     */
    private fun clickDialog(dialog: Dialog) {
        dialog.cancel()
        sendOkEvent()
    }

    private fun prepareProfileDialog(dialog: Dialog, fullName: String?, avatarUrl: String?) {
        val tvFullName = dialog.findViewById<TextView>(R.id.tvFullName)
        // A blank name hides the field instead of showing an empty line.
        if (fullName.isNullOrBlank()) {
            tvFullName.visibility = View.GONE
        } else {
            tvFullName.visibility = View.VISIBLE
            tvFullName.text = fullName
        }
        dialog.findViewById<Button>(R.id.btnOpenProfile).setOnClickListener {
            // Opens the profile for the scanned code only when a code and a listener both exist.
            // The dialog is closed either way.
            if (!scanCode.isNullOrBlank() && cameraListener != null) cameraListener.openProfile(scanCode!!)
            clickDialog(dialog)
        }
        // The profile icon is shown while the avatar loads and also when loading fails.
        Picasso.get()
            .load(avatarUrl)
            .placeholder(R.drawable.ic_profile)
            .error(R.drawable.ic_profile)
            .into(dialog.findViewById<RoundedImageView>(R.id.ivAvatar))
    }

    /**
     * Returns true on failure, either no window or an unknown type, so callers return without
     * showing the dialog. The title feature is requested before setContentView, as Android
     * requires.
     */
    private fun initDialog(dialog: Dialog, typeOfDialog: String): Boolean {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = dialog.window ?: return true
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val r = Rect()
        context!!.window.decorView.getWindowVisibleDisplayFrame(r)
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = getTypeOfLayout(typeOfDialog) ?: return true
        val promptsView = inflater.inflate(layout, null)
        // The minimum width is a fraction of the visible display frame. For example, a 1080 px
        // frame gives 540 px for the hint and 864 px for ticket and profile dialogs.
        val multiplying = if (typeOfDialog == HINT) 0.5f else 0.8f
        promptsView.minimumWidth = (r.width() * multiplying).toInt()

        dialog.setContentView(promptsView)
        return false
    }

    private fun getTypeOfLayout(typeOfDialog: String): Int? {
        return when (typeOfDialog) {
            TICKET -> R.layout.ticket_info_dialog
            PROFILE -> R.layout.profile_info_dialog
            HINT -> R.layout.qr_hint_info_dialog
            else -> null
        }
    }

    /**
     * A null response becomes the text "null", which Gson turns into null. Malformed JSON is
     * logged and also gives null, which the caller treats as an empty response.
     */
    private fun convertSuccessfullyJsonToObjectResult(response: JSONObject?): TicketStatusResponse? {
        return try {
            Gson().fromJson(response.toString(), TicketStatusResponse::class.java)
        } catch (e: Exception) {
            Log.e(TAG, "convertSuccessfullyJsonToObjectResult", e)
            null
        }
    }

    /**
     * Null data passes a null string, so Gson returns null. Parse failures are logged and return
     * null, and checkError then falls back to a null message.
     */
    private fun convertErrorJsonToObjectResult(response: ByteArray?): MessageStatusError? {
        return try {
            Gson().fromJson(response?.let { String(it, Charsets.UTF_8) }, MessageStatusError::class.java)
        } catch (e: Exception) {
            Log.e(TAG, "convertErrorJsonToObjectResult", e)
            null
        }
    }

    /**
     * Frees the tone generator; the screen that owns this manager calls it when it is destroyed.
     */
    fun release() {
        // Nulling the field makes every later tone call through the safe call do nothing.
        mToneGenerator?.release()
        mToneGenerator = null
    }

    /**
     * Stops the tone, then the SoundManager sound chosen by mSoundIndex, then tells the listener
     * to close the dialog. The context must still be set at this point.
     */
    private fun sendOkEvent() {
        mToneGenerator?.stopTone()
        SoundManager.getInstance(context!!).stopSound(mSoundIndex)
        cameraListener?.closeDialog()
    }

}
