package com.alledor.live.tv.utils.callback

import android.os.Handler
import android.os.Looper
import com.ypylibs.domain.callback.ResultCallback

/** Hands each outcome to the wrapped callback on the main thread. */
class CallbackWrapper<T>(private val callback: ResultCallback<T>) : ResultCallback<T> {
    private val handler = Handler(Looper.getMainLooper())

    override fun onSuccess(data: T) {
        handler.post { callback.onSuccess(data) }
    }

    override fun onError(msg: String?) {
        handler.post { callback.onError(msg) }
    }
}
