@file:JvmName("UtilsKt")

package com.sollelia.utils

import io.reactivex.disposables.Disposable

/**
 * Null counts as inactive; otherwise active until disposed.
 */
fun Disposable?.isActive(): Boolean {
    return this != null && this.isDisposed.not()
}
