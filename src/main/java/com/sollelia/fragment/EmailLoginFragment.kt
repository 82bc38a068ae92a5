/*
 * Shows an e-mail and password form that either signs an existing user in or passes the typed
 * e-mail on to SignUpFragment. onViewCreated wires the click listeners and the toolbar once
 * onCreateView has produced the layout, and onClick sends the two buttons to login or signUp.
 * login builds a signed RegisterRequest and queues it through RequestQueueUtil. The success
 * callback hands the parsed AuthEmailResponse to checkResponse, which forwards OK answers to the
 * EmailFragmentListener and turns every other status into a toast. The listener lives in one
 * field, set from outside through setOnAuthSuccessListener and called again when the view is
 * destroyed.
 */
package com.sollelia.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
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
import com.sollelia.data.net.common.StatusType
import com.sollelia.interfaces.EmailFragmentListener
import com.sollelia.interfaces.INavigationFragments
import com.sollelia.utils.RequestQueueUtil
import com.sollelia.utils.md5
import com.sollelia.utils.VolleySuccessListener

import org.json.JSONObject

class EmailLoginFragment : Fragment(), View.OnClickListener {

    /**
     * Set only through setOnAuthSuccessListener. Both onDestroyView and an OK login dereference it
     * with !!, so it must be set before the view is torn down or a login succeeds.
     */
    private var mEmailFragmentListener: EmailFragmentListener? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs here and not in onCreateView because requireView throws until onCreateView has
        // returned the view.
        setOnClickListeners()
        initToolBar()
    }

    private fun initToolBar() {
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_arrow_white)
        requireView().findViewById<Toolbar>(R.id.toolbar)
                .setNavigationOnClickListener { activity!!.onBackPressed() }
    }

    override fun onDestroyView() {
        // Signals the close on every view teardown, whether it comes from the back arrow or from
        // navigation.
        mEmailFragmentListener!!.fragmentClose()
        super.onDestroyView()
    }

    override fun onClick(view: View) {
        // The toolbar is registered with this listener too, but its id matches neither branch, so
        // its taps fall into the empty else.
        when (view.id) {
            R.id.loginButton -> login()
            R.id.signUpButton -> signUp()
            else -> {
            }
        }
    }

    fun setOnAuthSuccessListener(emailFragmentListener: EmailFragmentListener) {
        mEmailFragmentListener = emailFragmentListener
    }

    private fun setOnClickListeners() {
        requireView().findViewById<Button>(R.id.loginButton).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.signUpButton).setOnClickListener(this)
        requireView().findViewById<Toolbar>(R.id.toolbar).setOnClickListener(this)
    }

    private fun signUp() {
        val signUpFragment = SignUpFragment.newInstance()
        val bundle = Bundle()
        val emailField = requireView().findViewById<EditText>(R.id.emailField)
        // Carries whatever was typed, even blank text, under the "email" key that SignUpFragment
        // reads back into its own e-mail field.
        bundle.putString("email", emailField.text.toString())
        signUpFragment.arguments = bundle
        (activity as INavigationFragments).addFragment(signUpFragment, true)
    }

    private fun login() {
        val emailField = requireView().findViewById<EditText>(R.id.emailField)
        val email = emailField.text.toString()

        val passwordField = requireView().findViewById<EditText>(R.id.passwordField)
        val password = passwordField.text.toString()

        // isBlank also rejects input made only of whitespace, so a password of spaces never
        // reaches the network; the toast text is fixed and not a string resource.
        if (email.isBlank() || password.isBlank()) {
            Toast.makeText(activity, "Неверный логин или пароль", Toast.LENGTH_LONG).show()
            return
        }

        // The password is hashed before it is signed and sent, so the raw password appears in
        // neither the secret nor the password field, while the e-mail is used as typed and
        // untrimmed.
        val tempRequest = RegisterRequest()
        // Request signature: md5 of salt + email + md5(password)
        tempRequest.secret = ("SECRET_SALT_PLACEHOLDER" + email + password.md5()).md5()
        tempRequest.email = email
        tempRequest.password = password.md5()
        val request = JSONObjectRequest(
                "https://service.example/api/user/auth-email", tempRequest,
                object : VolleySuccessListener<AuthEmailResponse, JSONObject>() {
                    override fun onResult(response: AuthEmailResponse) {
                        checkResponse(response)
                    }
                },
                object : VolleyErrorListener() {
                    override fun onErrorResponse(error: VolleyError) {
                        // Any response body, even a blank one, takes this branch, so a blank body
                        // shows nothing and the timeout and no-connection messages below are
                        // skipped.
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            val errorResponse = String(error.networkResponse.data, Charsets.UTF_8)
                            if (!errorResponse.isBlank()) {
                                showToast(errorResponse)
                            }
                        } else if (isAdded) {
                            // No answer at all: the server was not reached or did not answer in time.
                            showToast(getString(
                                    if (error is TimeoutError) R.string.timeout_error
                                    else R.string.no_internet_connection))
                        }
                    }
                }
        )

        // activity!! needs the fragment to be attached when the login button handler runs.
        RequestQueueUtil.addRequest(activity!!, request, false)
    }

    private fun checkResponse(response: AuthEmailResponse?) {
        // A null response shows a fixed English toast and never reaches the listener.
        if (response == null) {
            showToast("response are empty")
            return
        }
        // Only StatusType.OK counts as success; every other code, USER_NOT_FOUND included, goes to
        // showErrorToast.
        if (response.statusCode == StatusType.OK) {
            mEmailFragmentListener!!.onAuthSuccess(response)
        } else {
            showErrorToast(response)
        }
    }

    private fun showErrorToast(response: AuthEmailResponse) {
        // A form closed before the answer came has nothing to show it in.
        if (!isAdded) return
        if (response.statusCode == StatusType.USER_NOT_FOUND) {
            showToast(getString(R.string.user_not_found_email))
            return
        }

        // The server's own message is used when it holds non-blank text. A missing error object or
        // message falls through to the generic wrong_email string.
        if (response.error?.message?.isNotBlank() == true) {
            showToast(response.error?.message!!)
            return
        }

        showToast(getString(R.string.wrong_email))
    }

    private fun showToast(toastMessage: String) {
        // context ?: return drops the toast once the fragment is detached, so late network
        // callbacks show nothing and never pass a null context.
        Toast.makeText(context ?: return, toastMessage, Toast.LENGTH_SHORT).show()
    }

    companion object {
        fun newInstance(): EmailLoginFragment {
            return EmailLoginFragment()
        }
    }
}
