/*
 * Collects first name, last name, e-mail and password, checks that none is empty, and posts a
 * signed registration request. onViewCreated wires the accept button and the toolbar, and
 * pre-fills the e-mail from the "email" argument that EmailLoginFragment supplies. A click runs
 * confirmFields, and signUp builds and queues the RegisterRequest only when all four fields are
 * filled. A successful answer goes to the hosting activity, which must implement
 * EmailFragmentListener, and failures become toasts chosen from the error type and the HTTP
 * status.
 */
package com.sollelia.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.sollelia.R
import com.sollelia.api.JSONObjectRequest
import com.sollelia.core.VolleyErrorListener
import com.sollelia.data.features.authenticate.email.AuthEmailResponse
import com.sollelia.data.features.authenticate.email.RegisterRequest
import com.sollelia.interfaces.EmailFragmentListener
import com.sollelia.utils.RequestQueueUtil
import com.sollelia.utils.md5
import com.sollelia.utils.VolleySuccessListener

import org.json.JSONObject

class SignUpFragment : Fragment(), View.OnClickListener {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val acceptChangesButton = view.findViewById<View>(R.id.acceptChanges)
        acceptChangesButton.setOnClickListener(this)

        // With no arguments the e-mail field keeps whatever the layout defines.
        val args = arguments
        if (args != null) {
            val emailTextView = requireView().findViewById<EditText>(R.id.emailField)
            emailTextView.setText(args.getString("email"))
        }
        initToolBar()
    }

    private fun initToolBar() {
        requireView().findViewById<Toolbar>(R.id.toolbarArrow).setNavigationIcon(R.drawable.ic_arrow_white)
        requireView().findViewById<Toolbar>(R.id.toolbarArrow)
                .setNavigationOnClickListener { activity!!.onBackPressed() }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.signup_fragment, container, false)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.acceptChanges -> if (confirmFields()) {
                signUp()
            }
        }
    }

    private fun confirmFields(): Boolean {
        // Each later check sits behind &&, so validation stops at the first empty field in the
        // order first name, last name, e-mail, password. Only that field gets the error and the
        // focus: with the last name and e-mail both empty, only the last name is marked.
        var shouldConfirmSignUp = checkTextField(requireView().findViewById<EditText>(R.id.firstName))
        shouldConfirmSignUp = shouldConfirmSignUp && checkTextField(requireView().findViewById<EditText>(R.id.lastName))
        shouldConfirmSignUp = shouldConfirmSignUp && checkTextField(requireView().findViewById<EditText>(R.id.emailField))
        shouldConfirmSignUp = shouldConfirmSignUp && checkTextField(requireView().findViewById<EditText>(R.id.passwordField))
        return shouldConfirmSignUp
    }

    private fun checkTextField(textField: TextView): Boolean {
        // Whitespace is not empty, so a field holding only spaces passes here, unlike the isBlank
        // check in the login form.
        return if (TextUtils.isEmpty(textField.text.toString())) {
            textField.error = resources.getString(R.string.please_enter_empty_fields_)
            textField.requestFocus()
            false
        } else {
            true
        }
    }

    private fun signUp() {
        val email = requireView().findViewById<EditText>(R.id.emailField).text.toString()
        // The password is hashed once, and the same hash goes into both the signature and the
        // password field, as in the login request.
        val password = requireView().findViewById<EditText>(R.id.passwordField).text.toString().md5()
        val tempRequest = RegisterRequest()
        // Request signature: md5 of salt + email + md5(password)
        tempRequest.secret = ("SECRET_SALT_PLACEHOLDER$email$password").md5()
        tempRequest.firstName = requireView().findViewById<EditText>(R.id.firstName).text.toString()
        tempRequest.lastName = requireView().findViewById<EditText>(R.id.lastName).text.toString()
        tempRequest.email = email
        tempRequest.password = password
        // Unlike the login request, registration also sends the names, the device type and the app
        // name read from resources.
        tempRequest.deviceType = RegisterRequest.DEVICE_TYPE_ANDROID
        tempRequest.appName = resources.getString(R.string.app_name)

        val request = JSONObjectRequest(
                "https://service.example/api/user/email-reg", tempRequest,
                object : VolleySuccessListener<AuthEmailResponse, JSONObject>() {
                    override fun onResult(response: AuthEmailResponse) {
                        // The activity itself is cast to EmailFragmentListener instead of using a
                        // listener field, so a host that does not implement it throws
                        // ClassCastException.
                        if (activity != null) {
                            (activity as EmailFragmentListener).onAuthSuccess(response)
                        }
                    }
                },
                object : VolleyErrorListener() {
                    override fun onErrorResponse(error: VolleyError) {
                        val response = error.networkResponse
                        if (activity != null) {
                            // 409 Conflict: the e-mail is taken; no answer: the server was not reached.
                            val message = when {
                                // Timeout is tested first because a TimeoutError normally carries
                                // no networkResponse and would otherwise show the no-connection
                                // text.
                                error is TimeoutError -> getString(R.string.timeout_error)
                                response == null -> getString(R.string.no_internet_connection)
                                // After 409, any other status appends its numeric code to the
                                // error_response text; a 500 answer shows that string followed by
                                // 500.
                                response.statusCode == 409 -> "Такой пользователь уже существует"
                                else -> getString(R.string.error_response) + response.statusCode
                            }
                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                        }
                        // The stack trace is printed whether or not the fragment is still
                        // attached.
                        error.printStackTrace()
                    }
                }
        )

        // Nothing cancels the request when the user leaves, so callbacks may arrive after the
        // fragment is detached, and both of them check activity for that case.
        RequestQueueUtil.addRequest(activity!!, request, false)
    }

    companion object {
        fun newInstance(): SignUpFragment {
            return SignUpFragment()
        }
    }
}
