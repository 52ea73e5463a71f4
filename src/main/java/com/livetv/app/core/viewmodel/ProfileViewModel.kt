package com.livetv.app.core.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.chat.firebase.ChatRealtimeRepository
import app.tv.live.core.input.UserInput
import com.livetv.app.core.input.UpdateInput
import com.livetv.app.core.input.UploadAvatarInput
import com.ypylibs.data.model.BaseModel
import com.ypylibs.data.model.UserModel
import com.ypylibs.data.repository.ApiRepository
import com.ypylibs.domain.entity.YPYResponse
import com.ypylibs.domain.entity.YPYResult
import kotlinx.coroutines.launch

/**
 * Profile calls. Name and avatar changes report progress on profileResult and their results on
 * infoResult / avatarResult; logout reports on logoutResponse (state 2 when the server refused) and
 * its result on logoutResult; updateUserField reports on userFieldResponse.
 */
class ProfileViewModel(
    private val repository: ApiRepository,
    private val chatRepository: ChatRealtimeRepository
) : ViewModel() {
    private val profileResult = MutableLiveData<YPYResponse>()
    private val logoutResponse = MutableLiveData<YPYResponse>()
    private val userFieldResponse = MutableLiveData<YPYResponse>()
    private val logoutResult = MutableLiveData<YPYResult<BaseModel>>()
    private val infoResult = MutableLiveData<YPYResult<BaseModel>>()
    private val avatarResult = MutableLiveData<YPYResult<UserModel>>()

    fun profileResult(): LiveData<YPYResponse> = profileResult
    fun logoutResponse(): LiveData<YPYResponse> = logoutResponse
    fun userFieldResponse(): LiveData<YPYResponse> = userFieldResponse
    fun logoutResult(): LiveData<YPYResult<BaseModel>> = logoutResult
    fun infoResult(): LiveData<YPYResult<BaseModel>> = infoResult
    fun avatarResult(): LiveData<YPYResult<UserModel>> = avatarResult

    fun updateName(input: UpdateInput) {
        viewModelScope.launch {
            profileResult.value = YPYResponse(0)
            val result = repository.updateInfo(input)
            profileResult.value = YPYResponse(1)
            infoResult.value = result
        }
    }

    fun uploadAvatar(input: UploadAvatarInput) {
        viewModelScope.launch {
            profileResult.value = YPYResponse(0)
            val result = repository.uploadAvatar(input)
            profileResult.value = YPYResponse(1)
            avatarResult.value = result
        }
    }

    /** A refused logout still ends the session here: logoutResponse gets state 2 with the message. */
    fun logout(input: UserInput) {
        viewModelScope.launch {
            logoutResponse.value = YPYResponse(0)
            val result = repository.logout(input)
            if (result.status != 200) {
                logoutResponse.value = YPYResponse(2, result.msg)
            } else {
                logoutResponse.value = YPYResponse(1)
                logoutResult.value = result
            }
        }
    }

    /**
     * Writes path = value into the user's record of each of their private chats; a new name also
     * goes to their group messages.
     */
    fun updateUserField(uid: Long, path: String, value: Any) {
        userFieldResponse.value = YPYResponse(0)
        if (path == "name") {
            chatRepository.renameChatMessages(uid, value.toString())
        }
        chatRepository.getPrivateChats(uid, { chats ->
            for (chat in chats) {
                chat.bindUsers(uid)
                chatRepository.updateUserField(chat.currentUser, path, value)
            }
            userFieldResponse.value = YPYResponse(1)
        }, { error ->
            userFieldResponse.value = YPYResponse(2, error.message)
        })
    }
}
