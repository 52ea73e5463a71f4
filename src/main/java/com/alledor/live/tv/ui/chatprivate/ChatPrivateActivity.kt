/*
 * Runs a one-to-one chat screen with the friend passed in the intent, building on the base chat
 * activity's message list and input. The friend model drives the toolbar, whether input is enabled
 * and which block menu item shows. The view model streams back the chat record, the friend's
 * presence and block status, and push results. The friend's presence code sets the subtitle,
 * whether a sent message starts as read, and whether a push goes out. A chat record is created on
 * the first send when none exists, and this user's own status code is written on open, typing,
 * pause and leave.
 */
package com.alledor.live.tv.ui.chatprivate

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.alledor.live.tv.R
import com.alledor.live.tv.chat.base.BaseChatActivity
import com.alledor.live.tv.utils.image.ImageLoader
import app.core.utils.NetworkUtils
import com.alledor.live.tv.viewmodel.ChatPrivateViewModel
import com.ypylibs.data.model.BaseMessageModel
import com.ypylibs.data.model.ChatUserModel
import com.ypylibs.data.model.MessageModel
import com.ypylibs.data.model.PrivateChatModel
import com.ypylibs.data.model.UserModel
import com.ypylibs.data.repository.fcm.model.FCMMessageModel
import com.ypylibs.data.repository.fcm.model.FCMNotificationInput
import com.ypylibs.domain.entity.YPYResponse
import com.library.base.utils.LogUtils

class ChatPrivateActivity : BaseChatActivity() {
    // State
    private var friend: UserModel? = null
    /**
     * Null until the view model delivers the chat record. onPause clears it so the next delivery
     * re-runs initChat, and status writes are skipped while it is null.
     */
    private var privateChat: PrivateChatModel? = null
    /**
     * True only until the first chat record arrives. Later arrivals load only new messages instead
     * of the full history.
     */
    private var isInitialLoad = true
    /**
     * Limits updateLastMessage to the first incoming message after creation or after the last
     * onPause.
     */
    private var messageSent = false
    /**
     * Friend's presence code from friendStatusData, read as getStatusText maps it: 0 idle, 1
     * present, 4 typing, -4 offline. It gates push sending and the initial read flag.
     */
    private var status = 0
    /**
     * When true, the admin icon is shown and both block menu items stay hidden.
     */
    private var isAdmin = false

    // UI
    private var titleView: AppCompatTextView? = null
    private var subtitleView: AppCompatTextView? = null
    private var avatarView: AppCompatImageView? = null
    /**
     * Kept from onCreateOptionsMenu so observers can toggle the block items later. It is null
     * until the menu exists.
     */
    private var optionsMenu: Menu? = null

    // Push
    private var pushInput: FCMNotificationInput? = null

    /**
     * Builds and injects the chat component before super.initData(), so injected fields are set
     * before base initialization and the toolbar setup run.
     */
    override fun initData() {
        val builderComponent = getAppComponent().mainComponentBuilder()
        builderComponent.activity(this)
        chatComponent = builderComponent.build()
        chatComponent.inject(this)
        super.initData()
        setupToolbar(0, true)
        setToolbarTitle("")
        // Read under the same key that onSaveInstanceState writes.
        friend = intent.getParcelableExtra("friend_model")

        // With no friend there is nothing to chat with, so the screen closes before any view
        // setup.
        if (friend == null) {
            navigateBack()
            return
        }
        // Tài khoản admin — không cho block
        isAdmin = friend!!.id == 3L
        setupFriendToolbar()
        applyInputState()
    }

    private fun setupFriendToolbar() {
        val inflater = LayoutInflater.from(this)
        // Inflated without a parent and then added to the toolbar, so the custom title, subtitle
        // and avatar sit inside it.
        val toolbarView = inflater.inflate(R.layout.item_toolbar_private_chat, null)
        val toolbar = findViewById<Toolbar>(R.id.my_toolbar)
        toolbar.addView(toolbarView)
        titleView = toolbarView.findViewById(R.id.mTvToolbarTitle)
        subtitleView = toolbarView.findViewById(R.id.mTvToolbarSubtitle)
        avatarView = toolbarView.findViewById(R.id.mImgToolbarAvatar)
        val iconAdmin = toolbarView.findViewById<AppCompatImageView>(R.id.mIconAdmin)
        iconAdmin.visibility = if (isAdmin) View.VISIBLE else View.GONE

        friend?.name?.let { name ->
            titleView?.text = name
            findViewById<AppCompatTextView>(R.id.mTvTitleEmpty).text = String.format(
                getString(R.string.format_no_data_private), name
            )
        }
        ImageLoader.displayImage(
            this,
            avatarView!!,
            friend?.artWork,
            imageOptions,
            placeholderRes = R.drawable.ic_avatar_default
        )
        applyInputState()
    }

    /**
     * Cập nhật UI input theo trạng thái block 2 chiều:
     * - friend.isBlocked == 1: mình bị đối phương block
     * - friend.isBlock == 1: mình block đối phương
     */
    private fun applyInputState() {
        // Missing flags count as 0, and either direction disables input. For example, isBlock=0
        // with isBlocked=1 disables input with the info_you_blocked hint, while isBlock=1 shows
        // info_friend_blocked.
        val block = friend?.isBlock ?: 0
        val blocked = friend?.isBlocked ?: 0
        val isBlocked = (blocked == 1) || (block == 1)
        val inputView = findViewById<AppCompatEditText>(R.id.mEdInputMsg)
        val sendView = findViewById<AppCompatImageView>(R.id.mBtnSend)
        if (isBlocked) {
            inputView.isEnabled = false
            sendView.isEnabled = false
            sendView.alpha = 0.6f
            inputView.hint = getString(
                if (block == 1) R.string.info_friend_blocked else R.string.info_you_blocked
            )
        } else {
            inputView.isEnabled = true
            sendView.isEnabled = true
            sendView.alpha = 1f
            inputView.hint = getString(R.string.info_hint_chat)
        }
    }

    override fun setupViewModel() {
        // The private-chat view model is assigned before the base setup runs. Later calls cast it
        // back to use its extra methods.
        viewModel = ViewModelProvider(this, viewModelFactory).get(ChatPrivateViewModel::class.java)
        super.setupViewModel()
        (viewModel as ChatPrivateViewModel).privateChatData().observe(this) { privateChatModel ->
            val noDataView = findViewById<View>(R.id.mLayoutEmptyStates)
            // The empty state is visible only while no chat record exists.
            noDataView.visibility = if (privateChatModel == null) View.VISIBLE else View.GONE

            // First arrival of a record while none is held. After a pause cleared privateChat,
            // this branch runs again with isInitialLoad false and fetches only new messages.
            if (privateChat == null && privateChatModel != null && !isChatOpened) {
                // Lần đầu load private_chat
                privateChat = privateChatModel
                privateChatModel?.let {
                    initChat(isInitialLoad)
                    if (!isInitialLoad) {
                        viewModel.loadNewMessages()
                    }
                    isInitialLoad = false
                }
            } else {
                // Later deliveries just replace the record. A null record means no chat exists, so
                // both block items are hidden.
                privateChat = privateChatModel
                if (privateChatModel == null) {
                    optionsMenu?.findItem(R.id.action_block)?.setVisible(false)
                    optionsMenu?.findItem(R.id.action_un_block)?.setVisible(false)
                }
            }
        }
        (viewModel as ChatPrivateViewModel).pushResultData().observe(
            this,
            Observer { result -> if (result != null) LogUtils.logD("DCM", "=======>result success =" + result.success) })
        (viewModel as ChatPrivateViewModel).friendStatusData().observe(this) { chatUserModel ->
            if (chatUserModel != null) {
                status = chatUserModel.action
                // Takes this user's block flag and presence from the friend-status record.
                applyChatUser(chatUserModel)
            }
        }
        (viewModel as ChatPrivateViewModel).blockStatusData().observe(this) { chatUserModel ->
            if (chatUserModel != null) {
                // Only isBlocked, meaning the friend blocked this user, changes here. Menu
                // visibility still follows isBlock, this user's own block.
                friend?.isBlocked = chatUserModel.block
                applyInputState()
                optionsMenu?.findItem(R.id.action_block)?.isVisible =
                    friend?.isBlock == 0 && !isAdmin
                optionsMenu?.findItem(R.id.action_un_block)?.isVisible =
                    friend?.isBlock == 1 && !isAdmin
            }
        }
        (viewModel as ChatPrivateViewModel).setFriend(friend)

        // Khởi tạo pushInput; sẽ điền token khi có pushToken
        val title = friend?.name ?: ""
        // Created with an empty token; the token is filled below or later in onFriendInfoLoaded.
        pushInput = FCMNotificationInput(
            "",
            FCMMessageModel(title, "", "$packageName.N4")
        )
        pushInput?.payload?.set("user_id", friend!!.id)
        pushInput?.payload?.set("action", "private_chat")

        // A non-empty cached token is used at once. A null token means presence was never loaded,
        // so it is fetched. An empty token means it was loaded with no token, shown as offline.
        val cachedToken = friend?.pushToken
        if (!cachedToken.isNullOrEmpty()) {
            pushInput?.token = cachedToken
        } else if (cachedToken == null) {
            // pushToken=null ⇒ chưa có dữ liệu → tải thông tin user
            requestPresence()
        } else {
            setSubtitle(getString(R.string.title_status_offline))
        }

        (viewModel as ChatPrivateViewModel).loadPrivateChat()
    }

    /**
     * After reconnection the chat record is requested again, which re-runs the observer above.
     */
    override fun onReconnected() {
        super.onReconnected()
        (viewModel as ChatPrivateViewModel).loadPrivateChat()
    }

    override fun navigateBack(): Boolean {
        if (privateChat != null) {
            // Marks this user as having left (0) only when a chat exists to update.
            setChatStatus(0)
        }
        return super.navigateBack()
    }

    /**
     * Stops listeners and writes status 0. Clearing privateChat makes the next record delivery
     * count as a reopen.
     */
    override fun onPause() {
        super.onPause()
        viewModel.removeListeners()
        isTyping = false
        messageSent = false
        if (privateChat != null) {
            setChatStatus(0)
            privateChat = null
        }
    }

    override fun onSendMessage(message: String) {
        isTyping = false
        var lastMessage: BaseMessageModel

        if (privateChat == null) {
            val toId = friend?.id ?: 0L
            // Without a valid friend id no chat can be created, so the message is dropped and no
            // push is sent.
            if (toId <= 0L) return

            val newChat = PrivateChatModel()
            lastMessage = BaseMessageModel(currentUserId, message, System.currentTimeMillis(), 0)
            newChat.last = lastMessage
            val user1 = ChatUserModel(
                currentUserId, currentUserName, currentUserAvatar,
                action = 1
            )
            val user2 = ChatUserModel(
                toId, friend!!.name ?: "", friend!!.img ?: "", action = friend!!.action
            )
            // The lower id always becomes user1. For example, current id 5 and friend id 9 give
            // user1=current, while current id 12 and friend id 9 give user1=friend.
            newChat.user1 = if (currentUserId < toId) user1 else user2
            newChat.user2 = if (currentUserId < toId) user2 else user1
            (viewModel as ChatPrivateViewModel).createPrivateChat(newChat)
            // Sends the same object stored as the new chat's last message, with read flag 0.
            viewModel.sendMessage(newChat.last!!)
        } else {
            setChatStatus(1)
            // The message starts as read when the friend is present (1) or typing (4); otherwise
            // it starts unread.
            val readStatus = if ((status == 1 || status == 4)) 1 else 0
            lastMessage = BaseMessageModel(currentUserId, message, System.currentTimeMillis(), readStatus)
            viewModel.sendMessage(lastMessage)
        }
        // Runs for both branches; sendPushToFriend decides from status whether anything is sent.
        sendPushToFriend(message)
    }

    override fun onNewMessage(message: MessageModel) {
        super.onNewMessage(message)
        // Only the first incoming message per open or resume updates the chat's last message.
        if (!messageSent) {
            messageSent = true
            (viewModel as ChatPrivateViewModel).updateLastMessage(message.clone())
        }
    }

    /**
     * A full history load happens only on first load. The friend-status and block listeners and
     * status 1 are set on every (re)open.
     */
    private fun initChat(isFirstLoad: Boolean) {
        if (isFirstLoad) {
            viewModel.loadMessages()
        }
        (viewModel as ChatPrivateViewModel).listenFriendStatus()
        (viewModel as ChatPrivateViewModel).listenBlockStatus()
        setChatStatus(1)
    }

    /**
     * Empty text hides the subtitle and leaves its old text in place.
     */
    private fun setSubtitle(text: String) {
        if (subtitleView != null) {
            subtitleView!!.visibility = if (text.isNotEmpty()) View.VISIBLE else View.GONE
        }
        if (text.isNotEmpty() && subtitleView != null) {
            subtitleView!!.text = text
        }
    }

    /**
     * Code 1 depends on the cached token: with the token null or empty it returns offline,
     * otherwise online. Codes other than 0, 1, 4 and -4 give an empty string, which hides the
     * subtitle.
     */
    private fun getStatusText(status: Int): String {
        return when (status) {
            0 -> getString(R.string.title_status_idle)
            1 -> {
                val pushToken = friend?.pushToken ?: ""
                if (pushToken.isEmpty()) getString(R.string.title_status_offline)
                else getString(R.string.title_status_online)
            }

            4 -> {
                val user = friend?.name
                if (user != null) String.format(
                    getString(R.string.format_typing), user
                ) else ""
            }

            -4 -> {
                getString(R.string.title_status_offline)
            }

            else -> ""
        }
    }

    override fun onFriendInfoLoaded(model: UserModel?) {
        // A null token is stored as an empty string, so later checks treat presence as loaded but
        // unavailable.
        val pushToken = model?.pushToken ?: ""
        friend?.pushToken = pushToken
        if (pushToken.isEmpty()) {
            setSubtitle(getString(R.string.title_status_offline))
        } else {
            pushInput?.token =pushToken

            // Online is shown only if the friend's code is already 1; other codes keep the
            // subtitle set by applyChatUser.
            if(status==1){
                setSubtitle(getString(R.string.title_status_online))
            }
        }
    }

    private fun applyChatUser(model: ChatUserModel) {
        friend?.isBlock = model.block
        // Rebuilds the menu so onCreateOptionsMenu reads the updated isBlock.
        invalidateOptionsMenu()
        applyInputState()
        if (model.block == 1) {
            setSubtitle(getString(R.string.info_friend_blocked))
        } else {
            setSubtitle(getStatusText(model.action))
        }
        canReceiveMsg = model.canReceiveMsg()
        // The adapter is refreshed only when the flag actually changes, avoiding a full redraw on
        // every status update.
        if (mAdapter != null && mAdapter!!.canReceiveMsg != canReceiveMsg) {
            mAdapter!!.canReceiveMsg = canReceiveMsg
            mAdapter!!.notifyDataSetChanged()
        }
        // Fetches presence again whenever the friend is unblocked, can receive messages and still
        // has no token. This can repeat on each status update while the token stays empty.
        if (model.block != 1 && canReceiveMsg) {
            val pushToken = friend?.pushToken ?: ""
            if (pushToken.isEmpty()) {
                requestPresence()
            }
        }
    }

    private fun requestPresence() {
        val toId = friend?.id ?: 0L
        if (toId <= 0L) return
        // An empty observer keeps userInfoResult observed; it ignores every value.
        viewModel.userInfoResult().observe(this, NoOpResponseObserver)
        userInfoInput.userId = toId
        viewModel.loadUserInfo(userInfoInput)
    }

    override fun onCheckFriendStatus() {
        val user = friend ?: return
        // Passes the shared blockInput's userId with the friend and returns silently when no
        // friend is set.
        viewModel.checkFriendStatus(blockInput.userId, user)
    }

    private fun setChatStatus(status: Int) {
        (viewModel as ChatPrivateViewModel).updateChatStatus(status)
    }

    /**
     * Writes typing (4) once when text first appears while online, and status 1 once when the text
     * is cleared. Both writes are skipped while no chat record exists.
     */
    override fun onInputChanged(text: CharSequence?) {
        if (text != null && text.isNotEmpty()) {
            if (!isTyping && NetworkUtils.isOnline(this)) {
                isTyping = true
                if (privateChat != null) setChatStatus(4)
            }
        } else if (isTyping) {
            if (privateChat != null) setChatStatus(1)
            isTyping = false
        }
    }

    private fun sendPushToFriend(message: String) {
        // A push is sent only while the friend's code is 0. Codes 1, 4, -4 and any other value
        // skip it.
        val canSendPush = (status == 0)
        LogUtils.logD("DCM", "===============>sendPushToFriend canSendPush=$canSendPush")
        if (canSendPush && pushInput != null) {
            pushInput?.message?.body = message
            (viewModel as ChatPrivateViewModel).sendPush(pushInput)
        }
    }

    /**
     * toBlock 1 asks to block and 0 asks to unblock. The request is sent only if the user
     * confirms.
     */
    private fun showBlockConfirm(toBlock: Int) {
        val messageRes =
            if (toBlock == 0) R.string.info_confirm_unblock else R.string.info_confirm_block
        val title = if (toBlock == 0) R.string.title_unblock_user else R.string.title_block_user
        dialogManager.showConfirmDialog(
            titleRes = R.string.title_confirm,
            positiveRes = title,
            negativeRes = R.string.title_cancel,
            message = getString(messageRes),
            onPositive = { updateBlockState(toBlock) })
    }

    private fun updateBlockState(toBlock: Int) {
        if (friend == null) return
        // Writes into the shared blockInput also used by onCheckFriendStatus.
        blockInput.block = toBlock
        blockInput.friendId = friend!!.id
        viewModel.updateBlock(blockInput)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        try {
            menuInflater.inflate(R.menu.main_private_chat, menu)
            optionsMenu = menu
            // With no friend the block state counts as 0, so only the block item shows for
            // non-admins.
            val blockStatus = friend?.isBlock ?: 0
            // Ẩn cả 2 menu nếu là admin
            optionsMenu?.findItem(R.id.action_block)?.isVisible = blockStatus == 0 && !isAdmin
            optionsMenu?.findItem(R.id.action_un_block)?.isVisible = blockStatus == 1 && !isAdmin
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            // Any inflation failure falls back to the default menu.
            return super.onCreateOptionsMenu(menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_block -> {
                showBlockConfirm(1)
                return true
            }

            R.id.action_un_block -> {
                showBlockConfirm(0)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("friend_model", friend)
    }

    /**
     * Empty observer registered by requestPresence.
     */
    object NoOpResponseObserver : Observer<YPYResponse?> {
        override fun onChanged(value: YPYResponse?) {}
    }


}
