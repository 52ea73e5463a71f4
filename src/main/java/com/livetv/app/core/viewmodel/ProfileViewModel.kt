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
 * infoResult / avatarResult; logout reports on updateResult (state 2 when the server refused) and
 * its result on nameResult; updateUserField reports on logoutResult.
 */
class ProfileViewModel(
    private val repository: ApiRepository,
    private val chatRepository: ChatRealtimeRepository
) : ViewModel() {
    private val profileResult = MutableLiveData<YPYResponse>()
    private val updateResult = MutableLiveData<YPYResponse>()
    private val logoutResult = MutableLiveData<YPYResponse>()
    private val nameResult = MutableLiveData<YPYResult<BaseModel>>()
    private val infoResult = MutableLiveData<YPYResult<BaseModel>>()
    private val avatarResult = MutableLiveData<YPYResult<UserModel>>()

    fun profileResult(): LiveData<YPYResponse> = profileResult
    fun updateResult(): LiveData<YPYResponse> = updateResult
    fun logoutResult(): LiveData<YPYResponse> = logoutResult
    fun nameResult(): LiveData<YPYResult<BaseModel>> = nameResult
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

    /** A refused logout still ends the session here: updateResult gets state 2 with the message. */
    fun logout(input: UserInput) {
        viewModelScope.launch {
            updateResult.value = YPYResponse(0)
            val result = repository.logout(input)
            if (result.status != 200) {
                updateResult.value = YPYResponse(2, result.msg)
            } else {
                updateResult.value = YPYResponse(1)
                nameResult.value = result
            }
        }
    }

    /**
     * Writes path = value into the user's record of each of their private chats; a new name also
     * goes to their group messages.
     */
    fun updateUserField(uid: Long, path: String, value: Any) {
        logoutResult.value = YPYResponse(0)
        if (path == "name") {
            chatRepository.renameChatMessages(uid, value.toString())
        }
        chatRepository.getPrivateChats(uid, { chats ->
            for (chat in chats) {
                chat.bindUsers(uid)
                chatRepository.updateUserField(chat.currentUser, path, value)
            }
            logoutResult.value = YPYResponse(1)
        }, { error ->
            logoutResult.value = YPYResponse(2, error.message)
        })
    }
}
