package com.alledor.live.tv.domain

import com.ypylibs.data.model.BaseModel
import com.ypylibs.data.repository.ApiRepository
import com.ypylibs.domain.callback.ResultCallback
import com.ypylibs.domain.entity.YPYResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Sends a push token to the server off the calling thread; status 200 goes to onSuccess, any other to onError. */
class PushTokenUseCase(private val apiRepository: ApiRepository) {
    fun execute(params: PushTokenParams, callback: ResultCallback<YPYResult<BaseModel?>>) {
        CoroutineScope(Dispatchers.IO).launch {
            val result = apiRepository.updatePushToken(params)
            if (result.status == 200) callback.onSuccess(result) else callback.onError(result.msg)
        }
    }
}
