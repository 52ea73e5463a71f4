/*
 * Tests the one-to-one chat screen under Robolectric with the API stub and the realtime chat
 * repository, writing the friend's side straight into the database and reading the results back.
 * Each test puts the signed-in user in prefs and passes the friend as the `friend_model` extra,
 * then types into the input and clicks send. Chat records sit under `private/<key>` and messages
 * under `private_msgs/<key>`. In the shown cases the smaller id leads the key and is user1; for
 * example, Ann 20 and Bob 7 give 7_20 with Bob as user1. Pushes are read from the stub. Database
 * callbacks and API replies arrive asynchronously, so checks poll with await.
 */
package com.alledor.live.tv.ui.chatprivate

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import apistub.ApiServerStub
import app.chat.firebase.ChatRealtimeRepository
import app.chat.firebase.FbRealtimeDatabase
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.alledor.live.tv.MovieApplication
import com.alledor.live.tv.R
import com.live.tv.app.model.SignInInput
import com.ypylibs.data.model.ChatUserModel
import com.ypylibs.data.model.MessageModel
import com.ypylibs.data.model.PrivateChatModel
import com.ypylibs.data.model.UserModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ChatPrivateActivityTest {
    private val app = RuntimeEnvironment.getApplication() as MovieApplication
    private val chats = ChatRealtimeRepository(FbRealtimeDatabase())

    @Before
    fun setUp() {
        ApiServerStub.start()
        ApiServerStub.reset()
        // Both the chat records and their message lists are cleared, so keys such as 7_20 start
        // empty in every test.
        chats.setValueAtPath("private", null)
        chats.setValueAtPath("private_msgs", null)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs up to 1000 rounds of idle, check and a 10 ms sleep. On timeout it returns silently, and
     * the following assertion reports the failure.
     */
    private fun await(done: () -> Boolean) {
        for (i in 0 until 1000) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
    }

    private fun open(me: UserModel, friend: UserModel?): ActivityController<ChatPrivateActivity> {
        // Prefs are cleared before the user is saved, so a screen opened later in the same test
        // runs as the new user.
        app.component.prefs().apply { clear(); saveUser(me) }
        val intent = Intent(app, ChatPrivateActivity::class.java).putExtra("friend_model", friend)
        return Robolectric.buildActivity(ChatPrivateActivity::class.java, intent).setup().also { idle() }
    }

    private fun launch(friend: UserModel?) = open(UserModel(20, "Ann", token = "t"), friend).get()

    /**
     * The looper is idled after the click so the send's database writes and list update are done
     * before the caller reads them.
     */
    private fun send(activity: ChatPrivateActivity, text: String) {
        activity.findViewById<EditText>(R.id.mEdInputMsg).setText(text)
        activity.findViewById<View>(R.id.mBtnSend).performClick()
        idle()
    }

    /**
     * Returns null when the path holds nothing or the callback has not run by the time the looper
     * is idle.
     */
    private fun <T> read(path: String, cls: Class<T>): T? {
        var value: T? = null
        chats.queryModelOnce(path, cls, { value = it }, {})
        idle()
        return value
    }

    private fun messages(key: String): List<String> {
        var list: List<MessageModel> = emptyList()
        chats.getChatMessages("private_msgs/$key", null, { list = it }, {})
        idle()
        // The `!!` assumes every stored message has text.
        return list.map { it.msg!! }
    }

    /**
     * Reads as "enabled|hint", for example "false|" followed by the info_friend_blocked text.
     */
    private fun inputState(activity: ChatPrivateActivity) = activity.findViewById<EditText>(R.id.mEdInputMsg)
        .let { "${it.isEnabled}|${it.hint}" }

    /** Where each shown message's text sits in its row, in the list's order: "start" or "end". */
    private fun sides(activity: ChatPrivateActivity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.mRecyclerView)
        // Children are sorted by adapter position so the result follows list order. A text whose
        // left edge meets the row's start padding counts as "start", one whose right edge meets
        // width minus end padding counts as "end", and anything else as "?".
        return (0 until list.childCount).map { list.getChildAt(it) as ViewGroup }.sortedBy { list.getChildAdapterPosition(it) }.map {
            val text = it.findViewById<View>(R.id.mTvMsgContent)
            if (text.left == it.paddingStart) "start" else if (text.right == it.width - it.paddingEnd) "end" else "?"
        }
    }

    @Test
    fun firstMessageCreatesChatPushesIdleFriendAndBlockDisablesInput() {
        // Ann signs in with no push token and Bob with "tokB", so only Bob can be pushed to.
        val (ann, bob) = listOf("Ann" to null, "Bob" to "tokB").map { (name, token) ->
            runBlocking { app.component.repository().signIn(SignInInput(name, "$name@p.test", "pw", pushToken = token)) }.firstModel()!!
        }
        // Ann opens the chat with a bare Bob carrying only id and name; his push token has to come
        // from the API.
        val screen = open(ann, UserModel(bob.id, "Bob"))
        val activity = screen.get()
        await { activity.viewModel.userInfo().value != null } // Bob's push token from the API
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.mLayoutEmptyStates).visibility)

        // The first send creates the chat record with Ann as user1, Bob as user2, "hello" as last,
        // and Bob's membership flag set to 1.
        send(activity, "hello")
        val key = "${ann.id}_${bob.id}"
        val chat = read("private/$key", PrivateChatModel::class.java)!!
        assertEquals("${ann.id}|${bob.id}|hello", "${chat.user1!!.uid}|${chat.user2!!.uid}|${chat.last!!.msg}")
        // The flag is read as a boxed Long, so javaObjectType is passed rather than the primitive
        // class.
        assertEquals(1L, read("private/$key/id${bob.id}", Long::class.javaObjectType))
        assertEquals(listOf("hello"), activity.mAdapter!!.listModels!!.map { it.msg })
        await { ApiServerStub.pushes().isNotEmpty() }
        val push = ApiServerStub.pushes().single()
        // The single push goes to Bob's token, with title "Bob", body "hello", Bob's id as user_id
        // and action private_chat.
        assertEquals("tokB|Bob|hello|${bob.id}|private_chat",
                "${push.token}|${push.title}|${push.body}|${push.data["user_id"]}|${push.data["action"]}")

        // Bob opens the chat: online, and no push for what follows
        chats.setValueAtPath("private/$key/user2/action", 1)
        idle()
        assertEquals(app.getString(R.string.title_status_online), activity.findViewById<TextView>(R.id.mTvToolbarSubtitle).text)
        // The second message is stored and becomes last. The final check that only one push exists
        // shows that no push was sent while Bob was online.
        send(activity, "again")
        assertEquals(listOf("hello", "again"), messages(key))
        assertEquals("again", read("private/$key/last", MessageModel::class.java)!!.msg)

        // back from a pause: listening again, only the new message is added and becomes the read last one
        screen.pause().resume()
        // Bob's reply is written with its final argument 0; the screen picks it up after the
        // resume and rewrites last with 1.
        chats.sendMessage("private_msgs/$key", MessageModel(bob.id, "Bob", "back", 3, 0))
        await { activity.mAdapter!!.listModels!!.size == 3 }
        assertEquals(listOf("hello", "again", "back"), activity.mAdapter!!.listModels!!.map { it.msg })
        assertEquals("back|1", read("private/$key/last", MessageModel::class.java)!!.let { "${it.msg}|${it.seen}" })
        // Ann's own messages sit at the rows' end, Bob's at the start
        await { sides(activity) == listOf("end", "end", "start") }
        assertEquals(listOf("end", "end", "start"), sides(activity))

        // Blocking goes through the menu item and then the confirm dialog's positive button.
        shadowOf(activity).clickMenuItem(R.id.action_block)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        await { !activity.findViewById<EditText>(R.id.mEdInputMsg).isEnabled }
        assertEquals("false|" + app.getString(R.string.info_friend_blocked), inputState(activity))
        assertEquals(1, ApiServerStub.pushes().size)
    }

    /** The block item the screen's menu offers: "block", "unblock" or none. */
    private fun menuOffer(activity: ChatPrivateActivity): String {
        // The looper is idled so pending menu visibility changes apply. The default ", " join
        // gives "" when neither item shows and "block, unblock" if both do.
        idle()
        val menu = activity.findViewById<Toolbar>(R.id.my_toolbar).menu
        return listOf(R.id.action_block to "block", R.id.action_un_block to "unblock")
                .filter { menu.findItem(it.first).isVisible }.joinToString { it.second }
    }

    private fun chooseBlockItem(activity: ChatPrivateActivity, item: Int) {
        shadowOf(activity).clickMenuItem(item)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
    }

    @Test
    fun eachMenuOffersUnblockOnlyToWhoeverBlocked() {
        val (ann, bob) = listOf("Ann", "Bob").map { name ->
            runBlocking { app.component.repository().signIn(SignInInput(name, "$name@m.test", "pw")) }.firstModel()!!
        }
        // Ann's first message creates the chat that both screens then read.
        val annScreen = open(ann, UserModel(bob.id, "Bob")).get()
        send(annScreen, "hi")
        assertEquals("block", menuOffer(annScreen))
        chooseBlockItem(annScreen, R.id.action_block)
        await { menuOffer(annScreen) == "unblock" }
        assertEquals("unblock", menuOffer(annScreen))

        // Bob's screen reads the same record Ann blocked, so his input is disabled with
        // info_you_blocked, while his menu still offers only "block".
        val bobScreen = open(bob, UserModel(ann.id, "Ann")).get()
        await { !bobScreen.findViewById<EditText>(R.id.mEdInputMsg).isEnabled }
        assertEquals("false|" + app.getString(R.string.info_you_blocked), inputState(bobScreen))
        assertEquals("block", menuOffer(bobScreen))

        // Ann's unblock reaches Bob's open screen live, and his input turns on again.
        chooseBlockItem(annScreen, R.id.action_un_block)
        await { menuOffer(annScreen) == "block" && bobScreen.findViewById<EditText>(R.id.mEdInputMsg).isEnabled }
        assertEquals(listOf("block", "block"), listOf(menuOffer(annScreen), menuOffer(bobScreen)))
    }

    @Test
    fun ordersUsersPushesOnlyWhenIdleAndBlocksBothWays() {
        // With no friend in the intent, the screen finishes at once.
        assertTrue(launch(null).isFinishing)
        // A friend with id 0 leaves nothing under `private` after a send.
        send(launch(UserModel(0, "Nobody")), "lost")
        assertEquals(null, read("private", Any::class.java))

        // The name contains '%', and format_typing still shows it as written.
        val activity = launch(UserModel(7, "Bob 100%", pushToken = "tokB"))
        send(activity, "hi")
        // Bob's id 7 is below Ann's 20, so he is user1 in 7_20.
        assertEquals(7L, read("private/7_20/user1", ChatUserModel::class.java)!!.uid)
        // Bob's action is set to 4, 1 and then 0, with a send after each. The subtitle is checked
        // only for 4, where it shows format_typing with his name.
        for ((action, text) in listOf(4 to "typing", 1 to "online", 0 to "idle")) {
            chats.setValueAtPath("private/7_20/user1/action", action)
            idle()
            if (action == 4) assertEquals(app.getString(R.string.format_typing, "Bob 100%"),
                    activity.findViewById<TextView>(R.id.mTvToolbarSubtitle).text)
            send(activity, text)
        }
        // A short sleep comes before the wait, so a late push for "typing" or "online" would still
        // land in the count.
        Thread.sleep(200)
        await { ApiServerStub.pushes().size == 2 }
        // Only "hi", sent before Bob had an action, and "idle", sent at action 0, are pushed.
        assertEquals(listOf("hi", "idle"), ApiServerStub.pushes().map { it.body })

        // Ann is user2 here. A block on her own record gives info_you_blocked; clearing it
        // restores the normal hint; a block on Bob's record gives info_friend_blocked.
        val states = listOf("user2" to 1, "user2" to 0, "user1" to 1).map { (user, block) ->
            chats.setValueAtPath("private/7_20/$user/block", block)
            idle()
            inputState(activity)
        }
        assertEquals(listOf("false|" + app.getString(R.string.info_you_blocked), "true|" + app.getString(R.string.info_hint_chat),
                "false|" + app.getString(R.string.info_friend_blocked)), states)
    }
}
