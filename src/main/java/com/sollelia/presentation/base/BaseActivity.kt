/*
 * Base for the app's activities that ties Cicerone navigation and a named Koin scope to the
 * activity lifecycle and gives default IBaseView behaviour. onCreate builds the fragment navigator
 * and creates the scope named by the subclass's scope property. onResume and onPause attach and
 * detach that navigator, and onDestroy stops the presenter and detaches the scope. The message
 * helpers show dialogs or toasts and skip null or blank text.
 */
package com.sollelia.presentation.base

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.sollelia.R
import com.sollelia.app.exceptions.ScopeInitializeException
import com.sollelia.app.objects.navigation.NavigatorListener
import com.sollelia.common.ActionBarMode

import org.koin.android.ext.android.getKoin
import org.koin.android.ext.android.inject
import org.koin.error.ScopeAlreadyExistsException

import ru.terrakok.cicerone.NavigatorHolder
import ru.terrakok.cicerone.android.SupportFragmentNavigator

abstract class BaseActivity<T : IBasePresenter<*>> : AppCompatActivity(), IBaseView, NavigatorListener {

    private val navigatorHolder: NavigatorHolder by inject()
    /**
     * The app's own navigator factory, a different type from the Cicerone SupportFragmentNavigator
     * of the field below.
     */
    private val navigator: com.sollelia.app.objects.navigation.SupportFragmentNavigator by inject()
    private lateinit var fragmentNavigator: SupportFragmentNavigator
    /**
     * Read by initScope during onCreate and again in onDestroy to detach the same scope, so it
     * should not change in between.
     */
    abstract var scope: String
    abstract val presenter: T

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fragmentNavigator = navigator.initNavigator(supportFragmentManager, this)
        initScope()
    }

    override fun onResume() {
        super.onResume()
        // The navigator is held only between onResume and onPause, so Cicerone commands reach this
        // activity only while it is in the foreground.
        navigatorHolder.setNavigator(fragmentNavigator)
    }

    override fun onPause() {
        navigatorHolder.removeNavigator()
        super.onPause()
    }

    override fun onDestroy() {
        presenter.onStop()
        super.onDestroy()
        getKoin().detachScope(scope)
    }

    override fun showError(errorMessage: String?) {
        if (errorMessage.isNullOrBlank()) {
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.error)
            .setMessage(errorMessage)
            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    override fun showLoading() {

    }

    override fun hideLoading() {

    }

    override fun showToast(message: String?) {
        if (message.isNullOrBlank()) {
            return
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun showToast(resID: Int) {
        // Resolves the string resource and reuses the String overload, so a blank resource also
        // shows nothing.
        showToast(getString(resID))
    }

    override fun showLongToast(message: String?) {
        if (message.isNullOrBlank()) {
            return
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    override fun showLongToast(resID: Int) {
        showLongToast(getString(resID))
    }

    override fun hideKeyboard() {

    }

    override fun showKeyboard(v: View) {

    }

    override fun showSystemMessage(message: String?) {
        showToast(message)
    }

    override fun changeTitleToolbar(title: String) {

    }

    override fun changeToolbarMode(mode: ActionBarMode) {
    }

    override fun currentScreen(screenKey: String?) {

    }

    override fun exit() {
        finish()
    }

    @SuppressLint("LogNotTimber")
    private fun initScope() {
        if (!scope.isNullOrBlank())
            ScopeInitializeException("The scope was not initialized")

        // If a scope with this name already exists, the exception is only logged and onCreate
        // carries on.
        try {
            getKoin().createScope(scope)
        } catch (e: ScopeAlreadyExistsException) {
            Log.e(TAG, e.message)
        }
    }

    companion object {
        private val TAG = BaseActivity::class.java.simpleName
    }
}
