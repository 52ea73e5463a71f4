package com.alledor.live.tv.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.chat.firebase.ChatRealtimeRepository
import com.ypylibs.data.model.UserModel
import com.ypylibs.data.repository.ApiRepository
import com.ypylibs.data.storage.SharedPrefStorage

/** The community chat: messages under groups/chats and the id of whoever is typing (0: nobody). */
class ChatGroupViewModel(
    prefs: SharedPrefStorage,
    repository: ApiRepository,
    chatRepository: ChatRealtimeRepository
) : BaseChatViewModel(prefs, repository, chatRepository) {
    private val typingUser = MutableLiveData<Long?>()

    fun typingUser(): LiveData<Long?> = typingUser

    fun updateTyping(userId: Long) {
        chatRepository.setValueAtPath(TYPING_PATH, userId)
    }

    /** Loads the newest messages afresh (keeping those shown unless resetData ran) and listens. */
    fun loadGroupChat() {
        removeListeners()
        messagePath = MESSAGES_PATH
        loadMessages()
        listenTyping()
    }

    override fun listenChat() {
        super.listenChat()
        listenTyping()
    }

    private fun listenTyping() {
        chatRepository.listenForModels(TYPING_PATH, Long::class.javaObjectType, { typingUser.value = it }, ::onError)
    }

    /** After a block call: the user's flag and status follow it (3 blocked, else 1 online with a push token, 0). */
    fun applyBlockType(block: Int, user: UserModel) {
        user.isBlock = block
        user.userStatus = if (block == 1) 3 else if (user.pushToken.isNullOrEmpty()) 0 else 1
    }

    companion object {
        const val MESSAGES_PATH = "groups/chats"
        const val TYPING_PATH = "groups/typing"
    }
}
