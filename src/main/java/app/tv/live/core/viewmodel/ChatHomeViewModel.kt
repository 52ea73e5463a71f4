package app.tv.live.core.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.chat.firebase.ChatChildListener
import app.chat.firebase.ChatRealtimeRepository
import app.tv.live.core.input.UserInput
import com.google.firebase.database.DatabaseError
import com.ypylibs.data.model.BaseModel
import com.ypylibs.data.model.PrivateChatModel
import com.ypylibs.data.model.UserModel
import com.ypylibs.data.repository.ApiRepository
import com.ypylibs.domain.entity.YPYResponse
import com.ypylibs.domain.entity.YPYResult
import kotlinx.coroutines.launch

/**
 * Chat home: the signed-in user's private chats, live from the realtime database, and the
 * periodic check of the user against the API.
 */
class ChatHomeViewModel(
        private val repository: ApiRepository,
        private val chatRepository: ChatRealtimeRepository
) : ViewModel() {
    private val responses = MutableLiveData<YPYResponse>()
    private val loadingStates = MutableLiveData<YPYResponse>()
    private val privateChatUpdates = MutableLiveData<PrivateChatModel>()
    private val resultUpdates = MutableLiveData<YPYResult<BaseModel>>()

    fun responses(): LiveData<YPYResponse> = responses
    fun loadingStates(): LiveData<YPYResponse> = loadingStates
    fun privateChatUpdates(): LiveData<PrivateChatModel> = privateChatUpdates
    fun resultUpdates(): LiveData<YPYResult<BaseModel>> = resultUpdates

    /** Each chat of the user arrives with its state: 0 added, 1 removed, 2 changed. */
    fun loadPrivateChats(user: UserModel) {
        loadingStates.value = YPYResponse(0)
        chatRepository.listenPrivateChats(user.id, object : ChatChildListener<PrivateChatModel> {
            override fun onChildAdded(model: PrivateChatModel) = post(model, 0)
            override fun onChildRemoved(model: PrivateChatModel) = post(model, 1)
            override fun onChildChanged(model: PrivateChatModel) = post(model, 2)

            override fun onError(error: DatabaseError) {
                responses.value = YPYResponse(2, error.message)
            }

            private fun post(model: PrivateChatModel, state: Int) {
                model.state = state
                model.bindUsers(user.id)
                privateChatUpdates.value = model
            }
        })
        loadingStates.value = YPYResponse(1)
    }

    /**
     * A chat the user is back in after logging out (own action -4, set by the profile's log-out)
     * takes the user as idle (0) again, so the friend can send to them.
     */
    fun updatePrivateChat(uid: Long, model: PrivateChatModel) {
        val user = model.currentUser ?: return
        if (user.uid == uid && user.action == -4) {
            user.action = 0
            chatRepository.updateUserField(user, "action", 0)
        }
    }

    fun checkUser(input: UserInput) {
        viewModelScope.launch { resultUpdates.value = repository.checkUser(input) }
    }

    override fun onCleared() {
        chatRepository.removeAllListeners()
    }
}
