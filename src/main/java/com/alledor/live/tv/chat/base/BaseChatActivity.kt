/*
 * Builds the shared chat screen around a BaseChatViewModel. initData reads the signed-in user from
 * SharedPrefStorage and wires up the list, the scroll paging, the send button and the text
 * watcher. initViews subscribes to the view model's LiveData unless the screen is finishing. The
 * view model's updates go into one local messages list: a full page replaces it, older pages go in
 * front and single new messages go at the end, each with the matching adapter call. Connection
 * loss and return, pause and delayed resume become the open hooks onReconnected and
 * onCheckFriendStatus, and the view model's resumeChat.
 */
package com.alledor.live.tv.chat.base

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.dialog.DialogManager
import app.di.component.MainComponent
import app.tv.live.core.common.factory.ViewModelFactory
import app.tv.live.core.input.BlockInput
import app.tv.live.core.input.UserInfoInput
import app.ui.adapter.ChatMessageAdapter
import app.ui.base.MovieBaseActivity
import com.alledor.live.tv.R
import com.alledor.live.tv.core.adapter.OnItemClickListener
import com.alledor.live.tv.viewmodel.BaseChatViewModel
import com.ypylibs.data.model.MessageModel
import com.ypylibs.data.model.UserModel
import com.ypylibs.data.storage.SharedPrefStorage
import jp.wasabeef.glide.transformations.CropCircleTransformation
import javax.inject.Inject

/**
 * The chat screen both chats share: the signed-in user, the message list (older pages when
 * scrolled to the top), the input with its send button, and the hooks the two chats fill in.
 * Subclasses build chatComponent and inject before calling super.initData(), and set viewModel
 * before calling super.setupViewModel().
 */
abstract class BaseChatActivity : MovieBaseActivity() {
    @Inject
    lateinit var viewModelFactory: ViewModelFactory

    /**
     * Handed to handleResponse with each value of viewModel.responses().
     */
    @Inject
    lateinit var dialogManager: DialogManager

    /**
     * Source of the id, name, avatar and token read in initData, so it must be injected before
     * initData runs.
     */
    @Inject
    lateinit var sharedPrefStorage: SharedPrefStorage

    lateinit var chatComponent: MainComponent
    lateinit var viewModel: BaseChatViewModel
    /**
     * Both inputs are built in initData from the stored id and token; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var userInfoInput: UserInfoInput
    lateinit var blockInput: BlockInput
    /**
     * Stays 0 until initData reads the stored id, which is also passed to ChatMessageAdapter.
     */
    var currentUserId = 0L
    var currentUserName = ""
    var currentUserAvatar = ""
    var isTyping = false
    val imageOptions = CropCircleTransformation()

    /** Whether the friend can get messages; rows of unread own messages show it. */
    var canReceiveMsg = true
    /**
     * Created in initData over messages; null before that, so every call on it is a safe call that
     * does nothing early.
     */
    var mAdapter: ChatMessageAdapter? = null

    /** True once the chat's messages are loaded; a pause clears it, as the listeners go. */
    var isChatOpened = false

    /**
     * The list the adapter is given; observers change it in place and then send the adapter the
     * matching notify call.
     */
    private val messages = ArrayList<MessageModel>()
    /**
     * Set by onConnectionLost so that onConnectionAvailable fires onReconnected only for a return
     * after a loss, not for the first availability.
     */
    private var isConnectionLost = false
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: View

    override fun getLayoutResource(): Int = R.layout.activity_chat

    override fun initData() {
        // These keys must match the ones the sign-in code stores; the view model reads "id" the
        // same way.
        currentUserId = sharedPrefStorage.get("id", Long::class)
        currentUserName = sharedPrefStorage.get("user_name", String::class)
        currentUserAvatar = sharedPrefStorage.get("user_avatar", String::class)
        val token = sharedPrefStorage.get("user_token", String::class)
        userInfoInput = UserInfoInput(currentUserId, token)
        blockInput = BlockInput(currentUserId, token)

        emptyView = findViewById(R.id.mLayoutEmptyStates)
        // The Boolean is copied into the adapter once here, so a later change to canReceiveMsg
        // does not reach the adapter through this line.
        mAdapter = ChatMessageAdapter(this, messages, currentUserId).also { it.canReceiveMsg = canReceiveMsg }
        recyclerView = findViewById(R.id.mRecyclerView)
        // stackFromEnd pins the rows to the bottom, so a short chat sits next to the input.
        recyclerView.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        recyclerView.adapter = mAdapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
                // A negative dy is an upward scroll, and canScrollVertically(-1) being false means
                // the top is reached. Repeat calls during a load are dropped by the view model's
                // isLoadingOlder guard.
                if (dy < 0 && !view.canScrollVertically(-1)) viewModel.loadOlderMessages()
            }
        })

        val input = findViewById<EditText>(R.id.mEdInputMsg)
        findViewById<View>(R.id.mBtnSend).setOnClickListener {
            // The text is trimmed, so a message of only spaces is not sent and stays in the input.
            val text = input.text.toString().trim()
            if (text.isNotEmpty()) {
                onSendMessage(text)
                // Clearing the input also runs the text watcher, so onInputChanged sees empty text
                // after each send.
                input.setText("")
            }
        }
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Only this callback is forwarded, with the whole current text rather than the changed
            // range.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = onInputChanged(s)

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /** A screen that leaves during its set-up gets no view model. */
    override fun initViews() {
        if (!isFinishing) setupViewModel()
    }

    open fun setupViewModel() {
        // A full page replaces the local list and marks the chat opened; notifyDataSetChanged is
        // used because any row may differ.
        viewModel.messages().observe(this) { list ->
            isChatOpened = true
            messages.clear()
            messages.addAll(list)
            mAdapter?.notifyDataSetChanged()
            showMessages()
        }
        viewModel.olderMessages().observe(this) { list ->
            messages.addAll(0, list)
            mAdapter?.notifyItemRangeInserted(0, list.size)
        }
        viewModel.newMessage().observe(this) { onNewMessage(it) }
        viewModel.responses().observe(this) { handleResponse(it, dialogManager) }
        // The same model goes to both hooks in turn: onFriendInfoLoaded first, then onUserClicked.
        viewModel.userInfo().observe(this) { result ->
            processResult(result, onModel = {
                onFriendInfoLoaded(it)
                onUserClicked(it)
            })
        }
        viewModel.blockResult().observe(this) { processResult(it, onMessage = { applyUserOptions() }) }
    }

    private fun showMessages() {
        // The empty state shows only when there are no messages; otherwise the list jumps to the
        // last index, so a size of 5 scrolls to 4.
        emptyView.visibility = if (messages.isEmpty()) View.VISIBLE else View.GONE
        if (messages.isNotEmpty()) recyclerView.scrollToPosition(messages.size - 1)
    }

    /**
     * Goes through mAdapter, so a call before initData has no effect.
     */
    fun setOnMessageClickListener(listener: OnItemClickListener<MessageModel>) {
        mAdapter?.setOnItemClickListener(listener)
    }

    abstract fun onSendMessage(text: String)

    open fun onInputChanged(text: CharSequence?) {}

    /**
     * Appends the message, notifies only that index and then scrolls to the new last row; an
     * override that skips super leaves the list unchanged.
     */
    open fun onNewMessage(message: MessageModel) {
        messages.add(message)
        mAdapter?.notifyItemInserted(messages.size - 1)
        showMessages()
    }

    /** The user info asked for (the friend's, or a message sender's) has arrived. */
    open fun onFriendInfoLoaded(model: UserModel?) {}

    open fun onUserClicked(userModel: UserModel?) {}

    /**
     * Called by onResumeDelayed right after the view model resumes.
     */
    open fun onCheckFriendStatus() {}

    /** A block or unblock went through. */
    open fun applyUserOptions() {}

    /** The connection came back after a loss. */
    open fun onReconnected() {}

    override fun onConnectionLost() {
        isConnectionLost = true
    }

    override fun onConnectionAvailable() {
        if (isConnectionLost) {
            isConnectionLost = false
            onReconnected()
        }
    }

    override fun onPause() {
        super.onPause()
        isChatOpened = false
    }

    /**
     * The view model listens again only if it was paused; the friend check runs each time.
     */
    override fun onResumeDelayed() {
        viewModel.resumeChat()
        onCheckFriendStatus()
    }
}
