/*
 * Runs the server sign-in in viewModelScope; observers see response state 0 before the call, state
 * 1 after it, and then the result.
 */
package com.live.tv.app.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.live.tv.app.model.SignInInput
import com.ypylibs.data.model.UserModel
import com.ypylibs.data.repository.ApiRepository
import com.ypylibs.domain.entity.YPYResponse
import com.ypylibs.domain.entity.YPYResult
import kotlinx.coroutines.launch

/** Signs the Google account in with the server: response shows progress, signInResult the user. */
class SignInViewModel(private val repository: ApiRepository) : ViewModel() {
    val response = MutableLiveData<YPYResponse>()
    val signInResult = MutableLiveData<YPYResult<UserModel>>()

    fun signIn(input: SignInInput) {
        viewModelScope.launch {
            // State 1 is posted whatever the status, so a progress indicator closes on failure
            // too; signInResult is set right after it.
            response.value = YPYResponse(0)
            val result = repository.signIn(input)
            response.value = YPYResponse(1)
            signInResult.value = result
        }
    }
}
