/*
 * Runs Retrofit calls given as Deferred responses and reports each outcome to a ResponseListener
 * on the main dispatcher. It also wraps a Cicerone Router with short navigation helpers. Every
 * request coroutine is a child of the requests SupervisorJob, so onStop cancels all pending ones
 * at once. The supervisor itself stays active, so requests started after a later onStart still
 * run.
 */
package com.sollelia.presentation.base

import com.sollelia.data.net.ResponseListener
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import retrofit2.HttpException
import retrofit2.Response
import ru.terrakok.cicerone.Router

abstract class BasePresenter<T : IBaseView>(
        private val router: Router
) : IBasePresenter<T> {

    /**
     * Parent of the requests in flight, so that onStop can cancel them.
     */
    private val requests = SupervisorJob()

    /**
     * Requests still waiting for an answer are cancelled, so their listeners never reach the
     * stopped view.
     */
    override fun onStop() {
        requests.cancelChildren()
    }

    /**
     * Failures become strings: an HttpException gives its status code, so a 404 arrives as "404",
     * and any other throwable gives a generic text.
     */
    protected fun <A> handleRequest(request: Deferred<Response<A>>, responseListener: ResponseListener<A>) {
        // Adding requests to the context makes it the coroutine's parent Job in place of
        // GlobalScope's, which is what lets onStop reach it.
        GlobalScope.launch(Dispatchers.Main + requests) {

            val response: Response<A>
            try {
                // await suspends without blocking the main thread; when this coroutine is
                // cancelled, the cancellation surfaces here.
                response = request.await()
            } catch (e: CancellationException) {
                // Cancelled by onStop: nobody is left to tell.
                return@launch
            } catch (e: HttpException) {
                responseListener.onError(e.code().toString())
                return@launch
            } catch (e: Throwable) {
                responseListener.onError("Ooops: Something else went wrong")
                return@launch
            }

            // This second try guards the listener calls too: if onSuccess throws, onError receives
            // the generic message instead.
            try {
                // A successful response without a body is reported as "empty response"; an error
                // status, whose body is always null, goes to the last branch.
                if (response.isSuccessful && response.body() == null) {
                    responseListener.onError("empty response")
                } else if (response.isSuccessful) {
                    responseListener.onSuccess(response.body()!!)
                } else {
                    responseListener.onError("error message from body")
                }
            } catch (e: HttpException) {
                responseListener.onError(e.code().toString())
            } catch (e: Throwable) {
                responseListener.onError("Ooops: Something else went wrong")
            }
        }
    }

    /**
     * Open so subclasses can change how throwable errors appear; view must already be set, or
     * reading it fails.
     */
    protected open fun showError(throwable: Throwable) {
        view.hideLoading()
        view.showError(throwable.message)
    }

    protected fun showError(error: String) {
        view.hideLoading()
        view.showError(error)
    }

    protected fun back() {
        router.exit()
    }

    protected fun navigateTo(screenKey: String) {
        router.navigateTo(screenKey)
    }

    protected fun navigateTo(screenKey: String, data: Any) {
        router.navigateTo(screenKey, data)
    }

    protected fun newRootScreen(screenKey: String, data: Any) {
        router.newScreenChain(screenKey, data)
    }

    protected fun newRootScreen(screenKey: String) {
        router.newScreenChain(screenKey)
    }

    protected fun replaceScreen(screenKey: String, data: Any) {
        router.replaceScreen(screenKey, data)
    }

    protected fun replaceScreen(screenKey: String) {
        router.replaceScreen(screenKey)
    }

    protected fun backToScreen(screenKey: String) {
        router.backTo(screenKey)
    }

    /**
     * Pops back to screenKey, then replaces it with a new instance of the same key, so the earlier
     * screen is rebuilt instead of resumed.
     */
    protected fun openNewPreviousScreen(screenKey: String) {
        backToScreen(screenKey)
        router.replaceScreen(screenKey)
    }

    protected fun openNewPreviousScreen(screenKey: String, data: Any) {
        backToScreen(screenKey)
        router.replaceScreen(screenKey, data)
    }

    /**
     * The listener receives the result passed to exitWithResult with the same resultCode.
     */
    protected fun setResultListener(resultCode: Int, listener: (Any) -> Unit) {
        router.setResultListener(resultCode, listener)
    }

    protected fun removeResultListener(resultCode: Int) {
        router.removeResultListener(resultCode)
    }

    protected fun exitWithResult(resultCode: Int, result: Any) {
        router.exitWithResult(resultCode, result)
    }

    /**
     * Unlike back, which leaves one screen, finishChain leaves the whole chain.
     */
    protected fun exit() {
        router.finishChain()
    }
}
