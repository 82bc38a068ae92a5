/*
 * Lifecycle contract for a presenter: start, stop and its attached view.
 */
package com.sollelia.presentation.base

interface IBasePresenter<T> {
    fun onStart()
    fun onStop()
    var view: T
}
