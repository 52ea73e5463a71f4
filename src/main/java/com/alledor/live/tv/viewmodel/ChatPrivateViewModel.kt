package com.alledor.live.tv.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.chat.firebase.ChatChildListener
import app.chat.firebase.ChatRealtimeRepository
import com.google.firebase.database.DatabaseError
import com.ypylibs.data.model.BaseMessageModel
import com.ypylibs.data.model.ChatUserModel
import com.ypylibs.data.model.PrivateChatModel
import com.ypylibs.data.model.UserModel
import com.ypylibs.data.repository.ApiRepository
import com.ypylibs.data.repository.fcm.model.FCMNotificationInput
import com.ypylibs.data.repository.fcm.model.FCMResult
import com.ypylibs.data.storage.SharedPrefStorage
import kotlinx.coroutines.launch

/**
 * The user's private chat with one friend: the chat under private/<key> (null until one of them
 * writes first), its messages under private_msgs/<key>, both users' records and the friend's push.
 */
class ChatPrivateViewModel(
    prefs: SharedPrefStorage,
    repository: ApiRepository,
    chatRepository: ChatRealtimeRepository
) : BaseChatViewModel(prefs, repository, chatRepository) {
    private val privateChatData = MutableLiveData<PrivateChatModel?>()
    private val pushResultData = MutableLiveData<FCMResult?>()
    private val friendStatusData = MutableLiveData<ChatUserModel?>()
    private val blockStatusData = MutableLiveData<ChatUserModel?>()
    private var friend: UserModel? = null
    private var chat: PrivateChatModel? = null

    fun privateChatData(): LiveData<PrivateChatModel?> = privateChatData
    fun pushResultData(): LiveData<FCMResult?> = pushResultData
    fun friendStatusData(): LiveData<ChatUserModel?> = friendStatusData
    fun blockStatusData(): LiveData<ChatUserModel?> = blockStatusData

    fun setFriend(friend: UserModel?) {
        this.friend = friend
    }

    /** Finds the chat with the friend among the user's chats; when there is none yet, waits for it. */
    fun loadPrivateChat() {
        val friendId = friend?.id ?: return
        chatRepository.getPrivateChats(currentUserId, { chats ->
            val found = chats.firstOrNull { isWithFriend(it, friendId) }
            if (found != null) setChat(found) else {
                privateChatData.value = null
                listenForChat(friendId)
            }
        }, ::onError)
    }

    private fun listenForChat(friendId: Long) {
        chatRepository.listenPrivateChats(currentUserId, object : ChatChildListener<PrivateChatModel> {
            override fun onChildAdded(model: PrivateChatModel) {
                if (chat == null && isWithFriend(model, friendId)) setChat(model)
            }

            override fun onChildChanged(model: PrivateChatModel) {}

            override fun onChildRemoved(model: PrivateChatModel) {}

            override fun onError(error: DatabaseError) = this@ChatPrivateViewModel.onError(error)
        })
    }

    private fun isWithFriend(model: PrivateChatModel, friendId: Long) =
        model.user1?.uid == friendId || model.user2?.uid == friendId

    private fun setChat(model: PrivateChatModel) {
        model.bindUsers(currentUserId)
        chat = model
        messagePath = "$MESSAGES_PATH/${model.key}"
        privateChatData.value = model
    }

    /** Writes the new chat (users already ordered by id) with both members' marks, under key "<id1>_<id2>". */
    fun createPrivateChat(model: PrivateChatModel) {
        val uid1 = model.user1?.uid ?: return
        val uid2 = model.user2?.uid ?: return
        model.key = "${uid1}_$uid2"
        val value = hashMapOf<String, Any?>(
            "user1" to model.user1, "user2" to model.user2, "last" to model.last,
            "id$uid1" to 1, "id$uid2" to 1
        )
        chatRepository.setValueAtPath("$CHATS_PATH/${model.key}", value)
        setChat(model)
    }

    fun listenFriendStatus() {
        val user = chat?.friendUser ?: return
        chatRepository.listenForModels(userPath(user), ChatUserModel::class.java, { friendStatusData.value = it }, ::onError)
    }

    /** The user's own record: its block flag tells whether the friend blocked the user. */
    fun listenBlockStatus() {
        val user = chat?.currentUser ?: return
        chatRepository.listenForModels(userPath(user), ChatUserModel::class.java, { blockStatusData.value = it }, ::onError)
    }

    private fun userPath(user: ChatUserModel) = "$CHATS_PATH/${user.parentKey}/${user.key}"

    /** A message the user sends also becomes the chat's last message. */
    override fun sendMessage(message: BaseMessageModel) {
        super.sendMessage(message)
        writeLast(message)
    }

    /** A message that arrived while the chat is open becomes its last one, read when it is the friend's. */
    fun updateLastMessage(message: BaseMessageModel) {
        if (message.uid != currentUserId) message.seen = 1
        writeLast(message)
    }

    private fun writeLast(message: BaseMessageModel) {
        val key = chat?.key ?: return
        chatRepository.overwriteMessage("$CHATS_PATH/$key/last",
            BaseMessageModel(message.uid, message.msg, message.time, message.seen))
    }

    /** The user's action in this chat: 0 idle, 1 online, 4 typing. */
    fun updateChatStatus(status: Int) {
        chatRepository.updateUserField(chat?.currentUser, "action", status)
    }

    fun sendPush(input: FCMNotificationInput?) {
        if (input == null || input.token.isEmpty()) return
        viewModelScope.launch { pushResultData.value = repository.sendPush(input) }
    }

    /** Back on the screen: the chat is read again, and the screen re-attaches to it. */
    override fun resumeChat() {
        loadPrivateChat()
    }

    companion object {
        const val CHATS_PATH = "private"
        const val MESSAGES_PATH = "private_msgs"
    }
}
