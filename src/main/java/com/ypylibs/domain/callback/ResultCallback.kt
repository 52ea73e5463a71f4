package com.ypylibs.domain.callback

/** Receives the outcome of a background request; both methods do nothing unless overridden. */
interface ResultCallback<T> {
    fun onSuccess(data: T) {}

    fun onError(msg: String?) {}
}
