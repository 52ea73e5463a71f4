/*
 * Runs the chat home screen under Robolectric against the API stub and a realtime chat repository
 * that the test writes to directly. Each test starts with an empty `private` tree and cleared
 * preferences. It signs a user in through prefs and opens chat home by clicking the chat button on
 * MainActivity, so the intent MainActivity builds is the one used. Chats reach the screen in two
 * ways: as raw maps written to the database, which its live listener picks up, or handed straight
 * to the activity's upsert and update methods. Rows are read back after idling the main looper and
 * forcing a layout of the list, so the asserts see what the adapter bound.
 */
package com.alledor.live.tv.ui.chathome

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import apistub.ApiServerStub
import app.chat.firebase.ChatRealtimeRepository
import app.chat.firebase.FbRealtimeDatabase
import app.core.utils.DateFormatter
import com.alledor.live.tv.MovieApplication
import com.alledor.live.tv.R
import com.alledor.live.tv.ui.chatprivate.ChatPrivateActivity
import com.alledor.live.tv.ui.main.MainActivity
import com.live.tv.app.model.SignInInput
import com.ypylibs.data.model.BaseMessageModel
import com.ypylibs.data.model.ChatUserModel
import com.ypylibs.data.model.PrivateChatModel
import com.ypylibs.data.model.UserModel
import com.ypylibs.domain.entity.YPYResponse
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class ChatHomeActivityTest {
    private val app = RuntimeEnvironment.getApplication() as MovieApplication
    /**
     * The same prefs object is used by the app and the test; setUp clears it before each test.
     */
    private val prefs = app.component.prefs()
    /**
     * A repository of the test's own that writes the paths the screen lists; the live-list test
     * relies on the screen seeing these writes.
     */
    private val chats = ChatRealtimeRepository(FbRealtimeDatabase())
    /**
     * Captured once per test instance, so the check-user pivot, the message times and the expected
     * "HH:mm" text all share one value.
     */
    private val now = System.currentTimeMillis()
    /**
     * GregorianCalendar months start at 0, so this is 2 January 2020 at 12:00, which a row shows
     * as "02/01/2020" rather than as a time.
     */
    private val oldTime = GregorianCalendar(2020, 0, 2, 12, 0).timeInMillis

    @Before
    fun setUp() {
        ApiServerStub.start()
        // The stub is reset after it is started, and the chat tree and prefs are cleared, so no
        // chats, bans or signed-in user carry over between tests.
        ApiServerStub.reset()
        chats.setValueAtPath("private", null)
        prefs.clear()
    }

    /** Opens chat home from MainActivity signed in as the user; unless checkUser, a fresh check-user pivot keeps the API out. */
    private fun launch(user: UserModel = UserModel(5, "Ann", token = "t5"), checkUser: Boolean = false): ChatHomeActivity {
        prefs.saveUser(user)
        if (!checkUser) prefs.put("pivot_check_user", now)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The click must start ChatHomeActivity, and the intent it started is reused to build the
        // screen under test.
        main.findViewById<View>(R.id.mBtnChat).performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(ChatHomeActivity::class.java.name, opened.component!!.className)
        return Robolectric.buildActivity(ChatHomeActivity::class.java, opened).setup().get()
    }

    /**
     * Builds one chat record: user1 is the signed-in side, user2 the friend, plus a membership
     * flag for each uid; for example friend 9 gives keys id5 and id9. Passing `me` lets a test put
     * a block or action on Ann's own record.
     */
    private fun writeChat(key: String, friend: ChatUserModel, last: BaseMessageModel, me: ChatUserModel = ChatUserModel(5, "Ann")) =
        chats.setValueAtPath("private/$key", mapOf("user1" to me, "user2" to friend,
                "last" to last, "id5" to 1, "id${friend.uid}" to 1))

    private fun chat(key: String, friend: ChatUserModel, last: BaseMessageModel) = PrivateChatModel().apply {
        // bindUsers gets Ann's id 5; after it, the upsert test reads friendUser off the model.
        this.key = key; user1 = ChatUserModel(5, "Ann"); user2 = friend; this.last = last; bindUsers(5)
    }

    /** Each row on screen as "friend|time|text". */
    private fun rows(activity: ChatHomeActivity): List<String> {
        // Listener callbacks and adapter updates are posted to the main looper, so they run before
        // the list is measured.
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<RecyclerView>(R.id.mListPrivateChat)
        // The list is measured and laid out at a fixed 1080x1920 so its child views exist and
        // childCount matches the bound rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { i ->
            listOf(R.id.mTvFriendName, R.id.mTvTime, R.id.mTvLastMsg)
                    .joinToString("|") { list.getChildAt(i).findViewById<TextView>(it).text }
        }
    }

    private fun emptyShown(activity: ChatHomeActivity) =
        activity.findViewById<View>(R.id.mLayoutEmptyStates).visibility == View.VISIBLE

    @Test
    fun listsPrivateChatsLiveNewestFirst() {
        val activity = launch()
        assertEquals(emptyList<String>(), rows(activity))
        assertEquals(true, emptyShown(activity))
        // a reload hides the list and the empty view while it runs; its end shows them again
        activity.updateLoadingState(YPYResponse(0))
        activity.updateLoadingState(YPYResponse(1))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.mListPrivateChat).visibility)
        assertEquals(true, emptyShown(activity))

        // Cat has blocked Ann: Ann's own record in their chat carries the block
        writeChat("a", ChatUserModel(9, "Cat"), BaseMessageModel(9, "yo", oldTime, 0), ChatUserModel(5, "Ann").apply { block = 1 })
        // Ann logged out earlier (action -4): back on chat home she can receive again (0)
        writeChat("b", ChatUserModel(7, "Bob"), BaseMessageModel(5, "hi", now, 1), ChatUserModel(5, "Ann", null, -4))
        val today = DateFormatter.formatTime(now, "HH:mm")
        // Bob's chat is newer, so it comes first. Ann's own last message, whose final argument is
        // 1, is wrapped in format_msg_read, while Cat's incoming "yo" is shown plain with its
        // date.
        assertEquals(listOf("Bob|$today|" + app.getString(R.string.format_msg_read, "hi"), "Cat|02/01/2020|yo"),
                rows(activity))
        assertFalse(emptyShown(activity))
        var ann: ChatUserModel? = null
        // The one-shot query delivers through the main looper, so ann is read only after idling.
        chats.queryModelOnce("private/b/user1", ChatUserModel::class.java, { ann = it }, {})
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, ann!!.action)

        // Cat writes again: the chat becomes the newest and moves to the top
        chats.overwriteMessage("private/a/last", BaseMessageModel(9, "new", now + 1000, 0))
        // now + 1000 sorts above Bob's now, so Cat's row is first and shows the new time and plain
        // text.
        assertEquals("Cat|" + DateFormatter.formatTime(now + 1000, "HH:mm") + "|new", rows(activity)[0])

        activity.findViewById<RecyclerView>(R.id.mListPrivateChat).getChildAt(0).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(ChatPrivateActivity::class.java.name, opened.component!!.className)
        // The started chat gets Cat as a UserModel. Because Ann's own record carries block = 1,
        // the flags come out as isBlock 0 and isBlocked 1, giving "9|0|1".
        assertEquals("9|0|1", opened.getParcelableExtra<UserModel>("friend_model")!!.let { "${it.id}|${it.isBlock}|${it.isBlocked}" })

        // Deleting a chat's whole path removes its row live, and removing the last chat brings
        // back the empty view.
        chats.setValueAtPath("private/a", null)
        assertEquals(listOf("Bob"), rows(activity).map { it.substringBefore('|') })
        chats.setValueAtPath("private/b", null)
        assertEquals(emptyList<String>(), rows(activity))
        assertEquals(true, emptyShown(activity))
    }

    @Test
    fun bannedUserIsSignedOutAndSentHome() {
        // Signing in through the app repository creates Ann at the stub, so banUser can mark that
        // id.
        val user = runBlocking { app.component.repository().signIn(SignInInput("Ann", "ann@home.test", "pw")) }.firstModel()!!
        ApiServerStub.banUser(user.id)
        // With checkUser true no pivot is stored, so the screen asks the API about the user and
        // gets the ban.
        val activity = launch(user, checkUser = true)
        // The API reply arrives off the main thread, so the loop polls up to 1000 times, idling
        // the looper and sleeping 10 ms each round. It stops as soon as the activity finishes.
        for (i in 0 until 1000) {
            if (activity.isFinishing) break
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(app.getString(R.string.info_user_banned), ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.isLoggedIn())
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun upsertMovesOrUpdatesInPlaceRemovesByKeyAndShowsReadState() {
        val activity = launch()
        val cat = ChatUserModel(9, "Cat")
        // For new keys, true puts the chat at the top and false appends it: a(false) gives [Cat],
        // b(true) gives [Bob, Cat], c(false) gives [Bob, Cat, Dan].
        activity.upsertPrivateChat(chat("a", cat, BaseMessageModel(9, "a1", 1, 0)), false)
        activity.upsertPrivateChat(chat("b", ChatUserModel(7, "Bob"), BaseMessageModel(5, "b1", 2, 0)), true)
        activity.upsertPrivateChat(chat("c", ChatUserModel(8, "Dan"), BaseMessageModel(5, "c1", 3, 1)), false)
        assertEquals(listOf("Bob", "Cat", "Dan"), activity.privateChats.map { it.friendUser!!.name })
        // For a known key, true moves the chat to the top, so the order becomes Cat, Bob, Dan. The
        // next call uses false and updates Bob's row at index 1 in place.
        activity.upsertPrivateChat(chat("a", cat, BaseMessageModel(9, "a2", 4, 0)), true)
        // in place: Bob has logged out (action -4), so his unread message is "not received"
        activity.upsertPrivateChat(chat("b", ChatUserModel(7, "Bob", null, -4), BaseMessageModel(5, "b2", 5, 0)), false)
        // The last-message column shows Cat's incoming "a2" plain, Bob's "b2" as
        // format_msg_not_receive, and Dan's "c1", whose final argument is 1, as format_msg_read.
        assertEquals(listOf("a2", app.getString(R.string.format_msg_not_receive, "b2"),
                app.getString(R.string.format_msg_read, "c1")), rows(activity).map { it.substringAfterLast('|') })

        // Once Bob's record has no logout action, the same unread message shows as
        // format_msg_receive_not_read.
        activity.upsertPrivateChat(chat("b", ChatUserModel(7, "Bob"), BaseMessageModel(5, "b3", 6, 0)), false)
        assertEquals(app.getString(R.string.format_msg_receive_not_read, "b3"), rows(activity)[1].substringAfterLast('|'))

        // An update with state 1 removes the chat by key alone; the model carries no users or last
        // message.
        activity.handlePrivateChatUpdate(PrivateChatModel().apply { key = "a"; state = 1 })
        assertEquals(listOf("b", "c"), activity.privateChats.map { it.key })
    }
}
