/*
 * Ties a fragment's lifecycle to a Koin scope and a presenter. The scope named by the subclass's
 * scope property is created on attach and detached on detach. Between those, each view creation
 * first has the subclass build its presenter, then starts it, and each view destruction stops it.
 * The IBaseView methods are empty here, so a subclass overrides only those it needs.
 */
package com.sollelia.presentation.base

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment
import com.sollelia.app.exceptions.ScopeInitializeException
import com.sollelia.common.ActionBarMode
import org.koin.android.ext.android.getKoin
import org.koin.error.ScopeAlreadyExistsException

abstract class BaseFragment<T : IBasePresenter<*>> : Fragment(), IBaseView {

    override fun onAttach(context: Context) {
        super.onAttach(context)
        initScope()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The presenter property is read right after this call, so the subclass must have its
        // presenter ready once onInitPresenter returns.
        onInitPresenter()
        presenter.onStart()
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        // The presenter stops before the view is torn down.
        presenter.onStop()
        super.onDestroyView()
    }

    override fun onDetach() {
        // The scope lives from attach to detach, so a view recreated from the back stack keeps it.
        super.onDetach()
        getKoin().detachScope(scope)
    }

    /**
     * Read in onAttach and again in onDetach, so both must see the same name for the scope created
     * to be the one detached.
     */
    abstract var scope: String
    abstract fun onInitPresenter()
    abstract val presenter: T

    override fun showLoading() {}
    override fun hideLoading() {}
    override fun showError(errorMessage: String?) {}
    override fun showLongToast(message: String?) {}
    override fun showLongToast(resID: Int) {}
    override fun showToast(message: String?) {}
    override fun showToast(resID: Int) {}
    override fun hideKeyboard() {}
    override fun showKeyboard(v: View) {}
    override fun changeTitleToolbar(title: String) {}
    override fun changeToolbarMode(mode: ActionBarMode) {}

    private fun initScope() {
        if (!scope.isNullOrBlank()) {
            // The exception is only created, never thrown
            ScopeInitializeException("The scope was not initialized")
        }

        try {
            getKoin().createScope(scope)
        } catch (e: ScopeAlreadyExistsException) {
            // A scope with this name already exists, so no new one is made; attach carries on.
            Log.e(TAG, e.message)
        }
    }

    companion object {
        private val TAG = BaseFragment::class.java.simpleName
    }
}
