package com.alledor.live.tv.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.chat.firebase.ChatChildListener
import app.chat.firebase.ChatRealtimeRepository
import app.tv.live.core.input.BlockInput
import app.tv.live.core.input.UserInfoInput
import com.google.firebase.database.DatabaseError
import com.ypylibs.data.model.BaseMessageModel
import com.ypylibs.data.model.BaseModel
import com.ypylibs.data.model.MessageModel
import com.ypylibs.data.model.UserModel
import com.ypylibs.data.repository.ApiRepository
import com.ypylibs.data.storage.SharedPrefStorage
import com.ypylibs.domain.entity.YPYResponse
import com.ypylibs.domain.entity.YPYResult
import kotlinx.coroutines.launch

/**
 * The messages of one chat (its path set by the subclass): the newest page, older pages, new
 * messages live, sending; plus the user-info and block calls of the chat screens.
 */
abstract class BaseChatViewModel(
    protected val prefs: SharedPrefStorage,
    protected val repository: ApiRepository,
    protected val chatRepository: ChatRealtimeRepository
) : ViewModel() {
    protected val currentUserId: Long = prefs.get("id", Long::class)

    /** Where this chat's messages live; null while there is no chat. */
    protected var messagePath: String? = null

    private val messages = MutableLiveData<ArrayList<MessageModel>>()
    private val olderMessages = MutableLiveData<ArrayList<MessageModel>>()
    private val newMessage = MutableLiveData<MessageModel>()
    private val responses = MutableLiveData<YPYResponse>()
    private val userInfoResult = MutableLiveData<YPYResponse?>()
    private val userInfo = MutableLiveData<YPYResult<UserModel>>()
    private val blockResult = MutableLiveData<YPYResult<BaseModel>>()

    /** Oldest loaded key (the anchor of the next older page) and newest known key. */
    private var firstKey: String? = null
    private var lastKey: String? = null
    private var hasOlder = true
    private var isLoadingOlder = false
    private var isPaused = false

    fun messages(): LiveData<ArrayList<MessageModel>> = messages
    fun olderMessages(): LiveData<ArrayList<MessageModel>> = olderMessages
    fun newMessage(): LiveData<MessageModel> = newMessage
    fun responses(): LiveData<YPYResponse> = responses
    fun userInfoResult(): LiveData<YPYResponse?> = userInfoResult
    fun userInfo(): LiveData<YPYResult<UserModel>> = userInfo
    fun blockResult(): LiveData<YPYResult<BaseModel>> = blockResult

    /** The newest page (150), then the messages that arrive after it. */
    fun loadMessages() {
        val path = messagePath ?: return
        chatRepository.getChatMessages(path, null, { list ->
            firstKey = list.firstOrNull()?.key
            lastKey = list.lastOrNull()?.key ?: lastKey
            hasOlder = list.isNotEmpty()
            messages.value = list
            listenMessages(path)
        }, ::onError)
    }

    /** The 30 messages before the oldest loaded one; none once the first message is reached. */
    fun loadOlderMessages() {
        val path = messagePath ?: return
        val anchor = firstKey ?: return
        if (!hasOlder || isLoadingOlder) return
        isLoadingOlder = true
        chatRepository.getChatMessages(path, anchor, { list ->
            isLoadingOlder = false
            // endAt includes the anchor, which is already shown
            if (list.lastOrNull()?.key == anchor) list.removeAt(list.size - 1)
            hasOlder = list.isNotEmpty()
            if (list.isNotEmpty()) {
                firstKey = list.first().key
                olderMessages.value = list
            }
        }, {
            isLoadingOlder = false
            onError(it)
        })
    }

    /** Listens again and hands on only what came after the newest known message. */
    fun loadNewMessages() {
        messagePath?.let { listenMessages(it) }
    }

    private fun listenMessages(path: String) {
        chatRepository.listenChatMessages(path, object : ChatChildListener<MessageModel> {
            override fun onChildAdded(model: MessageModel) {
                val key = model.key ?: return
                // push keys sort in creation order: anything not after lastKey is already shown
                if (lastKey != null && key <= lastKey!!) return
                lastKey = key
                if (firstKey == null) firstKey = key
                newMessage.value = model
            }

            override fun onChildChanged(model: MessageModel) {}

            override fun onChildRemoved(model: MessageModel) {}

            override fun onError(error: DatabaseError) = this@BaseChatViewModel.onError(error)
        })
    }

    /** Detaches this chat's listeners; the repository records the ones attached after this again. */
    fun removeListeners() {
        chatRepository.removeAllListeners()
        chatRepository.listeners = ArrayList()
    }

    open fun sendMessage(message: BaseMessageModel) {
        messagePath?.let { chatRepository.sendMessage(it, message) }
    }

    /** Forgets the loaded messages, so the next load starts from the newest page. */
    fun resetData() {
        removeListeners()
        firstKey = null
        lastKey = null
        hasOlder = true
        messages.value = ArrayList()
    }

    fun pauseChat() {
        isPaused = true
        removeListeners()
    }

    /** After pauseChat: listens again, taking only what came while paused. */
    open fun resumeChat() {
        if (isPaused) {
            isPaused = false
            listenChat()
        }
    }

    protected open fun listenChat() = loadNewMessages()

    fun loadUserInfo(input: UserInfoInput) {
        viewModelScope.launch {
            userInfoResult.value = YPYResponse(0)
            val result = repository.getUserInfo(input)
            userInfoResult.value = YPYResponse(if (result.status == 200) 1 else 2, result.msg)
            userInfo.value = result
        }
    }

    /** The friend's block flags and status as the server has them now, copied into friend. */
    fun checkFriendStatus(userId: Long, friend: UserModel) {
        val input = UserInfoInput(userId, prefs.get("user_token", String::class))
        input.userId = friend.id
        viewModelScope.launch {
            val result = repository.getUserInfo(input)
            result.firstModel()?.let {
                friend.isBlock = it.isBlock
                friend.isBlocked = it.isBlocked
                friend.userStatus = it.userStatus
            }
            userInfo.value = result
        }
    }

    fun updateBlock(input: BlockInput) {
        viewModelScope.launch {
            responses.value = YPYResponse(0)
            val result = repository.updateBlock(input)
            responses.value = YPYResponse(1)
            if (result.status == 200) applyBlockToChat(input)
            blockResult.value = result
        }
    }

    /** The blocked friend's record in their private chat with the user carries the block, if that chat exists. */
    private fun applyBlockToChat(input: BlockInput) {
        chatRepository.getPrivateChats(input.userId, { chats ->
            chats.firstOrNull { it.user1?.uid == input.friendId || it.user2?.uid == input.friendId }?.let {
                it.bindUsers(input.userId)
                chatRepository.updateUserField(it.friendUser, "block", input.block)
            }
        }, ::onError)
    }

    protected fun onError(error: DatabaseError?) {
        responses.value = YPYResponse(2, error?.message)
    }

    override fun onCleared() {
        chatRepository.removeAllListeners()
    }
}
