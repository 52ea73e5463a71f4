package com.alledor.live.tv.ui.chatgroup

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.alledor.live.tv.R
import com.alledor.live.tv.chat.base.BaseChatActivity
import com.alledor.live.tv.ui.chatprivate.ChatPrivateActivity
import com.alledor.live.tv.utils.image.ImageLoader
import com.alledor.live.tv.core.adapter.OnItemClickListener
import app.core.utils.NetworkUtils
import com.alledor.live.tv.viewmodel.ChatGroupViewModel
import com.ypylibs.data.model.MessageModel
import com.ypylibs.data.model.UserModel
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView

/**
 * Community chat screen. Adds typing status, user info dialogs and block toggling on top of
 * BaseChatActivity.
 */
class ChatGroupActivity : BaseChatActivity() {
    private var userInfoDialog: MaterialDialog? = null
    /**
     * Zero means nobody is typing. The observer maps a null value to 0.
     */
    private var typingUserId: Long = 0
    private var selectedUser: UserModel? = null
    private var privateChatCount = 0

    override fun initData() {
        // Injection runs before super.initData(), so the base setup runs with injected fields
        // in place.
        val builder = getAppComponent().mainComponentBuilder()
        builder.activity(this)
        chatComponent = builder.build()
        chatComponent.inject(this)
        super.initData()

        setupToolbar(0, true)
        setToolbarTitle(R.string.title_community_chat)
    }

    override fun onReconnected() {
        super.onReconnected()
        // false skips resetData(), so a reload keeps the current list while fetching.
        loadChatData(false)
        viewModel.resumeChat()
    }

    override fun setupViewModel() {
        // The casts to ChatGroupViewModel throughout this class rely on this being the view model
        // set here, before super.setupViewModel().
        viewModel = ViewModelProvider(this, viewModelFactory)[ChatGroupViewModel::class.java]
        super.setupViewModel()
        (viewModel as ChatGroupViewModel).typingUser().observe(this) { typingId ->
            typingUserId = typingId ?: 0
            // The subtitle shows only when someone other than the current user is typing.
            supportActionBar?.subtitle =
                if (typingUserId > 0 && currentUserId != typingUserId) {
                    getString(R.string.info_someone_typing)
                } else {
                    ""
                }
        }

        // load the profile of a message's sender on click
        setOnMessageClickListener(object : OnItemClickListener<MessageModel> {
            override fun onItemClick(model: MessageModel) {
                userInfoInput.userId = model.uid
                viewModel.loadUserInfo(userInfoInput)
            }
        })

        // set private chat count from local preferences
        privateChatCount = sharedPrefStorage.get("count_private_chat", Int::class)

        // load chat data
        loadChatData(true)
    }

    override fun onPause() {
        super.onPause()

        // Stop-typing is sent only if the current user is the recorded typer and online. pauseChat
        // runs either way.
        if (currentUserId == typingUserId && NetworkUtils.isOnline(this)) {
            // notify stop typing if user is typing while pausing this activity
            isTyping = false
            (viewModel as ChatGroupViewModel).updateTyping(0L)
        }
        viewModel.pauseChat()
    }

    override fun onSendMessage(content: String) {
        // user stop typing while send message
        isTyping = false

        // notify stop typing
        if (currentUserId == typingUserId) {
            (viewModel as ChatGroupViewModel).updateTyping(0L)
        }

        // build the message
        val messageModel = MessageModel(
            currentUserId, currentUserName, content,
            System.currentTimeMillis(), 0
        )

        // send message now
        viewModel.sendMessage(messageModel)
    }

    override fun onUserClicked(userModel: UserModel?) {
        // show user information dialog for now
        showUserInfoDialog(userModel)
    }

    override fun onInputChanged(sequence: CharSequence?) {
        // The isTyping gate sends the start signal once per typing run, not on every keystroke.
        if (sequence != null && sequence.isNotEmpty()) {
            // notify typing once while there is text
            if (!isTyping && NetworkUtils.isOnline(this)) {
                isTyping = true
                (viewModel as ChatGroupViewModel).updateTyping(currentUserId)
            }
        } else if (currentUserId == typingUserId) {
            // text cleared, notify stop typing
            (viewModel as ChatGroupViewModel).updateTyping(0L)
            isTyping = false
        }
    }

    private fun showUserInfoDialog(userModel: UserModel?) {
        val layout = LayoutInflater.from(this).inflate(R.layout.dialog_show_friend, null)
        var displayName: CharSequence = userModel?.name ?: ""
        if (displayName.isEmpty()) {
            displayName = getString(R.string.title_unknown)
        }
        val userName = layout.findViewById<AppCompatTextView>(R.id.mTvFriendName)
        userName.text = displayName

        // show user avatar
        val artWork = userModel?.artWork ?: ""
        val userAvatar = layout.findViewById<AppCompatImageView>(R.id.mImgFriendAvatar)
        ImageLoader.displayImage(
            this, userAvatar, artWork, imageOptions, null,
            R.drawable.ic_avatar_default
        )
        // A null user or status becomes 2, which takes the branch without chat or block actions.
        val DEFAULT = 2
        val userStatus = userModel?.userStatus ?: DEFAULT

        // user status array
        val userStatusArray = resources.getStringArray(R.array.array_status_users)

        // update user status and add some effects for it
        val status = layout.findViewById<AppCompatTextView>(R.id.mTvStatusFriend)
        // The status indexes the string array directly, so a value outside the array's range
        // throws.
        status.text = userStatusArray[userStatus]
        status.setTextColor(
            ContextCompat.getColor(
                this, when (userStatus) {
                    3 -> R.color.block_color
                    1 -> R.color.float_bt_chat_color
                    else -> R.color.dialog_color_secondary_text
                }
            )
        )
        if (userStatus == 2 || userStatus == 4) {
            // hide chat button for these statuses
            layout.findViewById<AppCompatButton>(R.id.mBtnChat).apply {
                visibility = View.GONE
            }
            // update cancel button
            layout.findViewById<AppCompatButton>(R.id.mBtnBlock).apply {
                text = getString(R.string.title_cancel)
                setOnClickListener { userInfoDialog?.dismiss() }
            }
        } else {
            // showing chat and block or cancel buttons
            if (userModel != null && userModel.id == 3L) {
                // update cancel button
                layout.findViewById<AppCompatButton>(R.id.mBtnBlock).apply {
                    text = getString(R.string.title_cancel)
                    setOnClickListener { userInfoDialog?.dismiss() }
                }
            } else {
                // Status 3 shows "unblock" and a "back" chat button in back_color.
                val textBt = if (userStatus == 3) {
                    R.string.title_unblock_user
                } else {
                    R.string.title_block_user
                }
                layout.findViewById<AppCompatButton>(R.id.mBtnBlock).apply {
                    text = getString(textBt)
                    setOnClickListener {
                        userInfoDialog?.dismiss()
                        // Non-null here: a null userModel always yields status 2 and takes the
                        // other branch.
                        showBlockConfirmDialog(userModel!!)
                    }
                }
            }

            // update chat button for backs and defaults
            layout.findViewById<AppCompatButton>(R.id.mBtnChat).apply {
                val buttonText = getString(
                    if (userStatus == 3) {
                        R.string.title_back
                    } else {
                        R.string.title_chat_now
                    }
                )
                text = buttonText
                val colorBt = if (userStatus == 3) {
                    R.color.back_color
                } else {
                    R.color.chat_accent_color
                }
                setBackgroundColor(ContextCompat.getColor(this@ChatGroupActivity, colorBt))
                setOnClickListener {
                    userInfoDialog?.dismiss()
                    openPrivateChat(userModel)
                }
            }
        }

        // create dialog
        val dialog = dialogManager.createDialog(R.string.title_user_info, 0, 0)
        dialog.apply {
            customView(null, layout, false, false, false, false)
            show()
        }
        // The dialog is kept so the button listeners above can dismiss it.
        userInfoDialog = dialog
    }

    private fun openPrivateChat(userModel: UserModel?) {

        // update info from chat action to action user
        userModel?.action = userModel?.chatUserAction

        // increase and store the count of opened private chats
        val currentPrivateCount = ++privateChatCount
        sharedPrefStorage.put("count_private_chat", privateChatCount)

        // start private chat with the selected user
        scheduleAction(currentPrivateCount, 3) {
            val intent = Intent(this, ChatPrivateActivity::class.java)
            intent.putExtra("friend_model", userModel)
            startActivity(intent)
            // Finishing removes the group screen, so back from the private chat does not return
            // here.
            finish()
        }
    }

    private fun showBlockConfirmDialog(userModel: UserModel) {
        // This dialog decides block versus unblock from isBlock == 1, while the info dialog labels
        // use userStatus.
        val contentRes = if (userModel.isBlock == 1) {
            R.string.info_confirm_unblock
        } else {
            R.string.info_confirm_block
        }
        val titleRes = if (userModel.isBlock == 1) {
            R.string.title_unblock_user
        } else {
            R.string.title_block_user
        }
        dialogManager.showConfirmDialog(
            null, R.string.title_confirm, titleRes,
            R.string.title_cancel, getString(contentRes),
            {
                toggleBlockUser(userModel)
            }
        )
    }

    private fun loadChatData(reset: Boolean) {
        if (reset) {
            viewModel.resetData()
        }
        (viewModel as ChatGroupViewModel).loadGroupChat()
    }

    override fun applyUserOptions() {
        // Nothing is applied until toggleBlockUser has set selectedUser.
        if (selectedUser != null) {
            (viewModel as ChatGroupViewModel).applyBlockType(blockInput.block, selectedUser!!)
        }
    }

    /**
     * Toggles the block state of the given user.
     *
     * @param user
     */
    private fun toggleBlockUser(user: UserModel) {
        //first check if we have internet
        if (!NetworkUtils.isOnline(this)) {
            // When offline, the method returns before selectedUser or blockInput change.
            showToast(R.string.info_lose_internet)
            return
        }
        selectedUser = user
        blockInput.friendId = user.id
        // Sends 0 to unblock a blocked user and 1 to block any other.
        blockInput.block = if (user.isBlock == 1) 0 else 1
        // request the block state change
        viewModel.updateBlock(blockInput)
    }
}
