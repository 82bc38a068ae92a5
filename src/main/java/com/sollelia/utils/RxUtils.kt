package com.sollelia.utils

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Function to [subscribeOn] operations from Single object to IO Thread
 */
fun <T> Single<T>.subscribeOnApi() : Single<T> {
	// Only moves the upstream work to the IO pool; chain observeOnUI to receive results on the
	// main thread.
	return this.subscribeOn(Schedulers.io())
}

/**
 * Function to [observeOn] operations from Single object to UI Thread
 */
fun <T> Single<T>.observeOnUI() : Single<T> {
	return this.observeOn(AndroidSchedulers.mainThread())
}
