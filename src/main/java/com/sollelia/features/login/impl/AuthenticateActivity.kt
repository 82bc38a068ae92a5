/*
 * Runs the login screen. At creation it either reuses stored credentials online or, offline,
 * offers a dialog based on local event data. On the online path, stored Facebook, Google or e-mail
 * credentials are tried in that order; otherwise the three login buttons are wired up. Social
 * logins end in presenter.authBySocialNetwork. E-mail logins load the profile through a Volley
 * request, copy it into UserPreferences and open the main screen. UserPreferences carries state
 * between launches, currentLogin routes activity results, and initGoogleSignInClient must run
 * before auth or googleSignInClient is read.
 */
package com.sollelia.features.login.impl

import android.Manifest
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Selection
import android.text.Spannable
import android.text.Spanned
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.android.volley.Response
import com.sollelia.R
import com.sollelia.api.ProfileJSONRequest
import com.sollelia.common.ActionBarMode
import com.sollelia.common.SocialNetworkType
import com.sollelia.core.UserPreferences
import com.sollelia.data.features.authenticate.email.AuthEmailResponse
import com.sollelia.db.DatabaseHelper
import com.sollelia.entity.Profile
import com.sollelia.features.login.IAuthenticatePresenter
import com.sollelia.features.login.IAuthenticateView
import com.sollelia.features.main.impl.MainActivity
import com.sollelia.fragment.EmailLoginFragment
import com.sollelia.interfaces.EmailFragmentListener
import com.sollelia.interfaces.INavigationFragments
import com.sollelia.presentation.base.BaseActivity
import com.sollelia.utils.GsonUtils
import com.sollelia.utils.L
import com.sollelia.utils.RequestQueueUtil
import com.sollelia.utils.Utils
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.FirebaseAuth
import com.j256.ormlite.android.apptools.OpenHelperManager
import org.json.JSONException
import org.json.JSONObject
import org.koin.android.ext.android.inject
import java.sql.SQLException

/**
 * Serves as the presenter's view, the click handler for the login buttons, the listener for the
 * e-mail form's result and the host that swaps fragments in R.id.fragment_container.
 */
class AuthenticateActivity :
    BaseActivity<IAuthenticatePresenter>(),
    IAuthenticateView,
    View.OnClickListener,
    EmailFragmentListener,
    INavigationFragments {
    // region PRIVATE FIELDS
    private var googleSignInClient: GoogleSignInClient? = null
    /**
     * Stays null until initPreAuth creates it, so only a session started from the login buttons
     * has a manager to pass Facebook results to.
     */
    private var fbCallbackManager: CallbackManager? = null
    /**
     * Set to FACEBOOK by executeFbLogic or GOOGLE by executeGSignInLogic and never cleared, so
     * every later activity result goes to the provider picked last; while it is null, results are
     * ignored.
     */
    private var currentLogin: Int? = null
    /**
     * Replaced on each showProgressDialog call, so hideProgressDialog can only reach the most
     * recent dialog.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Assigned only in initGoogleSignInClient on the online path; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var auth: FirebaseAuth
    // endregion

    // region PUBLIC FIELDS

    override val presenter: IAuthenticatePresenter by inject()

    override var scope: String = "authenticate_scope"
    // endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authenticate)
        // Set before authorize so the presenter already has its view when authBySocialNetwork can
        // be reached during creation.
        presenter.view = this
        authorize()
        // Runs on both the online and offline paths, so the agreement link is always wired.
        checkAgreements()
    }

    override fun onStop() {
        super.onStop()
        // When the activity is finishing, hideProgressDialog skips the dismissal because of its
        // isFinishing check.
        hideProgressDialog()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 0 = existing credentials
        when (currentLogin) {
            // The result is routed by currentLogin, not requestCode. FACEBOOK is set only from the
            // Facebook button, whose listener initWidget attaches in initPreAuth, the same path
            // that creates fbCallbackManager.
            SocialNetworkType.FACEBOOK -> fbCallbackManager!!.onActivityResult(requestCode, resultCode, data)
            // A null or cancelled result intent ends in ApiException inside googleSignInResult and
            // shows the "empty" toast.
            SocialNetworkType.GOOGLE -> googleSignInResult(data)
            0 -> showProgressDialog()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.buttonFacebookLogin -> {
                // Uses the hidden Facebook LoginButton, whose callback was registered in
                // initFacebookSession.
                executeFbLogic()
            }
            R.id.buttonGPlus -> {
                // Asks for GET_ACCOUNTS first; sign-in continues either here or in
                // onRequestPermissionsResult.
                onClickGoogle()
            }
            R.id.buttonEmail -> {
                // The buttons come back through fragmentClose when the e-mail form closes.
                visibilityLoginButtons(false)
                val fragment = EmailLoginFragment.newInstance()
                // Only this form reports back; a successful login arrives in onAuthSuccess.
                fragment.setOnAuthSuccessListener(this)
                replaceFragment(fragment, true)
            }
            R.id.btnSignUp -> {
                // The sign-up form gets no success listener and is kept off the back stack.
                replaceFragment(
                    EmailLoginFragment.newInstance(),
                    false
                )
            }
        }
    }

    private fun onClickGoogle() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.GET_ACCOUNTS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The answer comes back in onRequestPermissionsResult with
            // MY_PERMISSIONS_REQUEST_GET_ACCOUNTS.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.GET_ACCOUNTS),
                MY_PERMISSIONS_REQUEST_GET_ACCOUNTS
            )
        } else {
            executeGSignInLogic()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            MY_PERMISSIONS_REQUEST_GET_ACCOUNTS -> {
                // An empty result array, as when the request is interrupted, counts as a refusal.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    executeGSignInLogic()
                } else {
                    Toast.makeText(this, "No Google account access", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun showLoading() {
        TODO("not implemented")
    }

    override fun hideLoading() {
        TODO("not implemented")
    }

    override fun changeToolbarMode(mode: ActionBarMode) {
        TODO("not implemented")
    }

    override fun changeTitleToolbar(title: String) {
        TODO("not implemented")
    }

    override fun showKeyboard(v: View) {
        TODO("not implemented")
    }

    override fun hideKeyboard() {
        TODO("not implemented")
    }

    override fun addFragment(fragment: Fragment, isAddToBackStack: Boolean) {
        val transaction = supportFragmentManager.beginTransaction()
        // Tagged with the fragment's class name, so the fragment can be looked up by that name.
        transaction.add(R.id.fragment_container, fragment, fragment.javaClass.name)
        if (isAddToBackStack) {
            transaction.addToBackStack(null)
        }
        transaction.setCustomAnimations(
            R.animator.enter_from_start,
            R.animator.exit_to_end,
            R.animator.enter_from_end,
            R.animator.exit_to_start)

        // Allows the commit after onSaveInstanceState without an exception, but the change can be
        // lost if state is restored.
        transaction.commitAllowingStateLoss()

    }

    override fun replaceFragment(fragment: Fragment, isAddToBackStack: Boolean) {
        val transaction = supportFragmentManager.beginTransaction()
        // Takes out whatever the container held, such as the e-mail form, before adding the new
        // fragment.
        transaction.replace(R.id.fragment_container, fragment, fragment.javaClass.name)
        if (isAddToBackStack) {
            transaction.addToBackStack(null)
        }
        transaction.setCustomAnimations(
            R.animator.enter_from_start,
            R.animator.exit_to_end,
            R.animator.enter_from_end,
            R.animator.exit_to_start)

        transaction.commitAllowingStateLoss()
    }

    override fun removeFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()

    }

    override fun onAuthSuccess(response: AuthEmailResponse) {
        // If the response has no data, the stored id and token stay as they were. With no stored
        // id, loadUserProfile returns without a request.
        val data = response.data
        if (data != null) {
            UserPreferences.userId = data.id
            UserPreferences.token = data.token
        }
        loadUserProfile(UserPreferences.userId)
    }

    override fun fragmentClose() {
        visibilityLoginButtons(true)
    }

    private fun googleSignInResult(data: Intent?) {
        val signIn = GoogleSignIn.getSignedInAccountFromIntent(data)
        try {
            // Throws ApiException on failure; statusCode says why, for example when the user
            // cancels.
            val account = signIn.getResult(ApiException::class.java)
            updateUI(account)
        } catch (e: ApiException) {
            Log.e(TAG, "signInResult:failed code=" + e.statusCode)
            updateUI(null)
        }
    }

    private fun updateUI(account: GoogleSignInAccount?) {
        // A null account only shows a toast; the user stays on the login screen to try again.
        if (account == null) {
            showToast("google sign in empty")
        }

        if (account != null) {
            // These two values are what isLastAuthByGoogle checks on the next launch.
            UserPreferences.googleSignInToken = account.idToken
            UserPreferences.googleSignInUserId = account.id
            UserPreferences.userFirstName = getFirstName(account)
            UserPreferences.userLastName = account.familyName
            UserPreferences.userAvatarUrl = account.photoUrl?.toString()
            UserPreferences.email = account.email
            // Sends the fresh account id and ID token, not values read back from preferences.
            authBySocialNetwork(SocialNetworkType.GOOGLE, account.id, account.idToken)
        }
    }

    private fun getFirstName(account: GoogleSignInAccount): String? {
        val firstName = account.givenName
        // Example: givenName "" or null with displayName "Ann Lee" stores "Ann Lee"; givenName
        // "Ann" stores "Ann".
        return if (!firstName.isNullOrBlank()) firstName else account.displayName
    }

    private fun authorize() {
        // Decided once, at creation; a connection that comes or goes later does not re-run this
        // choice.
        if (Utils.isOnline()) {
            onlineAuth()
        } else {
            offlineAuth()
        }
    }

    private fun onlineAuth() {
        // Runs before the branches because authByGoogle reads auth and executeGSignInLogic reads
        // googleSignInClient.
        initGoogleSignInClient()
        when {
            // Checked in order Facebook, Google, e-mail, so stored Facebook credentials win over
            // any others.
            isLastAuthByFb() -> {
                authByFb()
            }
            isLastAuthByGoogle() -> {
                authByGoogle()
            }
            isLastAuthByEmail() -> {
                authByEmail()
            }
            else -> initPreAuth()
        }
    }

    private fun offlineAuth() {
        try {
            // Paired with releaseHelper in the finally block, so the helper is released on every
            // exit, including an SQLException.
            val databaseHelper = OpenHelperManager.getHelper(
                applicationContext,
                DatabaseHelper::class.java
            )
            val eventDao = databaseHelper.eventDao
            // Any stored event lets the user go on without a connection; an empty or missing table,
            // or a failed query, only offers exit.
            if (eventDao != null && eventDao.queryForAll() != null && eventDao.queryForAll().size > 0) {
                showDialogEnterWithOutInternet()
            } else {
                showDialogExit()
            }
        } catch (e: SQLException) {
            Log.e(javaClass.simpleName, "error: $e")
            showDialogExit()
        } finally {
            OpenHelperManager.releaseHelper()
        }
    }

    private fun isLastAuthByGoogle(): Boolean {
        // Both must be stored; an id without a token, or the reverse, does not count as a Google
        // login.
        return UserPreferences.googleSignInUserId != null && UserPreferences.googleSignInToken != null
    }

    private fun isLastAuthByFb(): Boolean {
        // Both values are written in successFbLogin as soon as Facebook login succeeds.
        return UserPreferences.facebookId != null && UserPreferences.facebookAccessToken != null
    }

    private fun isLastAuthByEmail(): Boolean {
        // Both values are written in onAuthSuccess from the e-mail login response.
        return UserPreferences.userId != null && UserPreferences.token != null
    }

    private fun authByFb() {
        // Hidden while the stored credentials are sent, so they cannot start a second login.
        visibilityLoginButtons(false)
        authBySocialNetwork(
            SocialNetworkType.FACEBOOK, UserPreferences.facebookId,
            UserPreferences.facebookAccessToken
        )
    }

    private fun authByGoogle() {
        visibilityLoginButtons(false)
        val currentUser = auth.currentUser
        // getIdToken(true) asks for a fresh token and finishes asynchronously. If there is no
        // current user, no refresh happens and the stored values stay.
        currentUser?.getIdToken(true)?.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val idToken = task.result?.token
                if (idToken != null) {
                    UserPreferences.googleSignInToken = idToken
                    UserPreferences.googleSignInUserId = currentUser.uid
                }
            }
        }

        // Runs straight away with the values stored at this moment; the refresh above only saves
        // its result for later reads.
        authBySocialNetwork(
            SocialNetworkType.GOOGLE, UserPreferences.googleSignInUserId,
            UserPreferences.googleSignInToken
        )
    }

    private fun authByEmail() {
        visibilityLoginButtons(false)
        // Dismissed by the profile listeners or by onStop.
        showProgressDialog()
        // isLastAuthByEmail has already ensured userId is non-null, so a request is always queued
        // here.
        loadUserProfile(UserPreferences.userId)
    }

    private fun initPreAuth() {
        // The session must come first: initFacebookSession creates the callback manager that the
        // button callback and onActivityResult use.
        initFacebookSession()
        initWidget()
    }

    private fun initFacebookSession() {
        fbCallbackManager = CallbackManager.Factory.create()
        initFacebookOnClickLogic()
    }

    private fun visibilityLoginButtons(visibility: Boolean) {
        Utils.setVisibility(findViewById<RelativeLayout>(R.id.buttonFacebookLogin), visibility, true)
        Utils.setVisibility(findViewById<RelativeLayout>(R.id.buttonGPlus), visibility, true)
        Utils.setVisibility(findViewById<RelativeLayout>(R.id.buttonEmail), visibility, true)
    }

    private fun initGoogleSignInClient() {
        // requestIdToken makes account.idToken available to updateUI, and requestEmail fills
        // account.email.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.google_sign_in_request_id_token))
            .requestEmail()
            .build()
        googleSignInClient = GoogleSignIn.getClient(this, gso)
        // Used by authByGoogle to refresh the token of the current user.
        auth = FirebaseAuth.getInstance()
    }

    private fun initFacebookOnClickLogic() {
        // The callback sits on the hidden LoginButton; the visible Facebook button reaches it
        // through performClick in executeFbLogic.
        findViewById<LoginButton>(R.id.login_button).registerCallback(fbCallbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                successFbLogin(loginResult)
            }

            // A cancel or an error leaves the screen as it is, with the buttons still usable.
            override fun onCancel() {}

            override fun onError(exception: FacebookException) {

            }
        })
    }

    private fun successFbLogin(loginResult: LoginResult) {
        // Saved before the Graph request, so isLastAuthByFb holds on the next launch even if the
        // profile request fails.
        UserPreferences.facebookId = loginResult.accessToken.userId
        UserPreferences.facebookAccessToken = loginResult.accessToken.token
        val request = GraphRequest.newMeRequest(
            loginResult.accessToken
        ) { user, response ->
            Log.i("AuthenticateActivity", response.toString())
            // A null user, as on a failed Graph call, stops here with no backend login.
            if (user != null) {
                try {
                    // A missing name is stored as null, and the backend call still runs; email is
                    // optional and falls back to "".
                    val firstName = user.optString("first_name", null)
                    val lastName = user.optString("last_name", null)
                    val imagePhoto = getProfileImage(user)
                    // Example: a user who did not share an email is stored as "".
                    val email = if (user.has("email")) user.getString("email") else ""
                    UserPreferences.userFirstName = firstName
                    UserPreferences.userLastName = lastName
                    UserPreferences.userAvatarUrl = imagePhoto
                    UserPreferences.email = email
                    authBySocialNetwork(
                        SocialNetworkType.FACEBOOK, UserPreferences.facebookId,
                        UserPreferences.facebookAccessToken
                    )
                } catch (e: JSONException) {
                    // A parse failure skips authBySocialNetwork, so the login goes no further.
                    e.printStackTrace()
                }
            }
        }
        val parameters = Bundle()
        // picture.type(large) returns the nested picture.data.url that getProfileImage reads.
        parameters.putString("fields", "picture.type(large),first_name,last_name,email")
        request.parameters = parameters
        request.executeAsync()
    }

    /**
     * Walks picture, then data, then url. Example: {"picture":{"data":{"url":"u"}}} gives "u"; a
     * missing level or a JSONException gives "".
     */
    private fun getProfileImage(user: JSONObject): String {
        try {
            val data =
                if (user.has("picture")) user.getJSONObject("picture") else null
            val profileImage = if (data != null && data.has("data")) data.getJSONObject("data") else null
            return if (profileImage != null && profileImage.has("url")) {
                profileImage.getString("url")
            } else {
                ""
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return ""
    }

    private fun executeGSignInLogic() {
        // A cached account skips the sign-in screen and goes straight to updateUI.
        val account = GoogleSignIn.getLastSignedInAccount(this)
        if (account == null) {
            // Set before launching, because onActivityResult routes by this field and not by the
            // request code.
            currentLogin = SocialNetworkType.GOOGLE
            val signInIntent = googleSignInClient!!.signInIntent
            startActivityForResult(signInIntent, SocialNetworkType.GOOGLE)
        } else {
            updateUI(account)
        }
    }

    private fun executeFbLogic() {
        currentLogin = SocialNetworkType.FACEBOOK
        val loginButton = findViewById<LoginButton>(R.id.login_button)
        // Set on every click, just before performClick starts the login flow.
        loginButton.setReadPermissions(listOf("email", "user_friends", "user_link"))
        loginButton.performClick()
    }

    private fun initWidget() {
        // Only initPreAuth attaches these listeners. The stored-credential paths leave the buttons
        // inert until the error listener calls initPreAuth.
        findViewById<RelativeLayout>(R.id.buttonFacebookLogin).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.buttonGPlus).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.buttonEmail).setOnClickListener(this)
    }

    private fun authBySocialNetwork(loginType: Int, userId: String?, socialToken: String?) {
        // The result comes back through IAuthenticateView methods such as openMainScreen.
        presenter.authBySocialNetwork(loginType, userId, socialToken)
    }

    override fun openMainScreen() {
        val intent = Intent(this, MainActivity::class.java)
        // Together with finish, this means Back from the main screen does not return to login.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    override fun showProgressDialog() {
        // No dialog is built once the activity is finishing.
        if (!isFinishing) {
            // Posted to the UI thread so network callbacks can call it.
            runOnUiThread {
                progressDialog = ProgressDialog(this@AuthenticateActivity)
                progressDialog!!.setCancelable(false)
                progressDialog!!.setMessage(resources.getString(R.string.loading))
                progressDialog!!.show()
            }
        }
    }

    override fun hideProgressDialog() {
        if (!isFinishing) {
            runOnUiThread {
                // Guarded because a hide can come before any show, or after the dialog is already
                // gone.
                if (progressDialog != null && progressDialog!!.isShowing) {
                    progressDialog!!.dismiss()
                }
            }

        }
    }

    private fun loadUserProfile(userId: String?) {
        // A null id sends no request and leaves any progress dialog up until onStop.
        if (userId == null) return
        val request = ProfileJSONRequest(userId,
            null,
            getSuccessListener(userId),
            getErrorListener(userId)
        )
        RequestQueueUtil.addRequest(this, request, true)
    }

    private fun getErrorListener(userId: String): Response.ErrorListener {
        return Response.ErrorListener { error ->
            if (error != null) {
                // Volley leaves networkResponse null when no response arrived, as on a timeout; in
                // that case no toast is shown.
                val networkResponse = error.networkResponse
                if (networkResponse != null) {
                    L.e(networkResponse.data.toString())
                    Utils.showToast(
                        R.string.no_internet_title,
                        true
                    )
                }
                if (error.message != null) L.d(error.message)
            }
            hideProgressDialog()
            // A stored login that fails gives the login buttons back; the e-mail form stays as it is.
            if (supportFragmentManager.findFragmentById(R.id.fragment_container) == null) {
                visibilityLoginButtons(true)
                // Attaches the button listeners and the Facebook session that the
                // stored-credential paths skip.
                initPreAuth()
            }
        }
    }

    private fun getSuccessListener(userId: String): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            val profile = GsonUtils.getGson()?.fromJson(
                response.toString(),
                Profile::class.java
            )
            // A null profile, from an unparsable body or no Gson instance, shows a toast and
            // returns. The progress dialog stays up until onStop.
            if (profile != null) {
                // The id comes from the request, not from the response body.
                profile.id = userId
            } else {
                Utils.showToast("profile is empty")
                return@Listener
            }
            UserPreferences.userFirstName = profile.firstName
            UserPreferences.userLastName = profile.lastName
            UserPreferences.email = profile.email
            UserPreferences.userAvatarUrl = profile.avatarUrl
            // Must come before openMainScreen: finish() makes isFinishing true, after which
            // hideProgressDialog does nothing.
            hideProgressDialog()
            openMainScreen()
        }
    }

    private fun showDialogEnterWithOutInternet() {
        // Offline with stored events: OK enters the main screen without a login, and No closes the
        // app screen.
        AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.no_internet_title)
            .setMessage(R.string.no_inet_msg)
            .setPositiveButton(android.R.string.ok
            ) { dialog, whichButton -> openMainScreen() }
            .setNegativeButton(
                android.R.string.no
            ) { dialog, whichButton -> finish() }.show()
    }

    private fun showDialogExit() {
        // Offline with no stored events, or when the query fails: the only choice closes the
        // screen.
        AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.no_internet_title)
            .setMessage(R.string.no_inet_error)
            .setPositiveButton(
                android.R.string.ok
            ) { dialog, whichButton -> finish() }.show()
    }

    private fun showDialogGet2Event() {
        try {
            AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Unfortunately, you are not registered on Acmehub.")
                .setMessage(R.string.no_event_account_error)
                .setNegativeButton(
                    android.R.string.cancel
                ) { dialog, whichButton -> finish() }
                .setPositiveButton(android.R.string.ok) { dialog, whichButton ->
                    val intent = Intent(
                        Intent.ACTION_VIEW, Uri.parse(
                            "https://play.google.com/store/apps/details?id=com.example.acmehub"
                        )
                    )
                    startActivity(intent)
                    finish()
                }.show()
        } catch (e: WindowManager.BadTokenException) {
            Log.e(AuthenticateActivity::class.java.simpleName, "showDialogGet2Event", e)
            Toast.makeText(
                this,
                "Unfortunately, you are not registered on Acmehub.",
                Toast.LENGTH_SHORT
            ).show()
            Toast.makeText(
                this,
                R.string.no_event_account_error,
                Toast.LENGTH_SHORT
            ).show()
        }
    }


    private fun checkAgreements() {
        // Turns each given substring of the TextView's current text into a tappable span that
        // calls its listener.
        fun TextView.makeLinks(vararg links: Pair<String, View.OnClickListener>) {
            val spannableString = SpannableString(this.text)
            var startIndexOfLink = -1
            for (link in links) {
                val clickableSpan = object : ClickableSpan() {
                    override fun onClick(view: View) {
                        // Clears the selection so the tapped link text does not stay highlighted.
                        Selection.setSelection((view as TextView).text as Spannable, 0)
                        view.invalidate()
                        link.second.onClick(view)
                    }
                }
                startIndexOfLink = this.text.toString().indexOf(link.first)
                spannableString.setSpan(
                    clickableSpan, startIndexOfLink, startIndexOfLink + link.first.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            // Without LinkMovementMethod, a ClickableSpan does not receive taps.
            this.movementMethod = LinkMovementMethod.getInstance()
            this.setText(spannableString, TextView.BufferType.SPANNABLE)
        }

        findViewById<TextView>(R.id.tv_agreements).makeLinks(
            Pair(resources.getString(R.string.agreements_link_text), View.OnClickListener {
                val intent = Intent(
                    Intent.ACTION_VIEW, Uri.parse("https://acmehub.example/en/site/agreement")
                )
                startActivity(intent)
            })
        )
    }

    companion object {
        private val TAG = AuthenticateActivity::class.java.simpleName
        /**
         * Matched in onRequestPermissionsResult to tell this request from others.
         */
        private const val MY_PERMISSIONS_REQUEST_GET_ACCOUNTS = 7
        private const val DIALOG_PROGRESS = 0
    }
}
