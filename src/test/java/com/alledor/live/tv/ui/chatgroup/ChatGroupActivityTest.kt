/*
 * Runs ChatGroupActivity under Robolectric against ApiServerStub and the realtime chat repository.
 * Before each test the stub is reset, the groups node cleared, Ann and Bob signed in (Bob with
 * push token tokB), and the prefs made to hold only Ann's session. Helpers idle the main looper,
 * poll for asynchronous results and read the typing marker. Others tap list rows and flatten the
 * user-info dialog to "status|chat button|block button". The tests cover sending, the typing
 * subtitle, the dialog for each user status, and blocking with and without a network.
 */
package com.alledor.live.tv.ui.chatgroup

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import apistub.ApiServerStub
import app.chat.firebase.ChatRealtimeRepository
import app.chat.firebase.FbRealtimeDatabase
import app.tv.live.core.input.UserInfoInput
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.alledor.live.tv.MovieApplication
import com.alledor.live.tv.R
import com.live.tv.app.model.SignInInput
import com.ypylibs.data.model.MessageModel
import com.ypylibs.data.model.UserModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatGroupActivityTest {
    private val app = RuntimeEnvironment.getApplication() as MovieApplication
    private val chats = ChatRealtimeRepository(FbRealtimeDatabase())
    private lateinit var ann: UserModel
    private lateinit var bob: UserModel

    @Before
    fun setUp() {
        ApiServerStub.start()
        ApiServerStub.reset()
        // Clears groups so messages and the typing marker from earlier tests do not show.
        chats.setValueAtPath("groups", null)
        ann = signIn("Ann", null)
        bob = signIn("Bob", "tokB")
        // clear() runs first, so Ann's is the only session stored and the activity acts as Ann.
        app.component.prefs().apply { clear(); saveUser(ann) }
    }

    private fun signIn(name: String, pushToken: String?) = runBlocking {
        // The email is built from the name, so Ann and Bob are separate accounts on the stub.
        app.component.repository().signIn(SignInInput(name, "$name@group.test", "pw", pushToken = pushToken))
    }.firstModel()!!

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls up to 1000 × 10 ms, idling the looper each round so posted callbacks run. On timeout
     * it returns quietly and leaves the failure to the next assert.
     */
    private fun await(done: () -> Boolean) {
        for (i in 0 until 1000) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
    }

    private fun typing(): Long? {
        var value: Long? = null
        // Reads groups/typing once as a boxed Long; null means nothing is stored.
        chats.queryModelOnce("groups/typing", Long::class.javaObjectType, { value = it }, {})
        idle()
        return value
    }

    /** Taps the message row and returns the user-info dialog as "status|chat button|block button". */
    private fun tapRow(activity: ChatGroupActivity, row: Int): String {
        val before = ShadowDialog.getLatestDialog()
        val list = activity.findViewById<RecyclerView>(R.id.mRecyclerView)
        // Measures and lays out the list at 1080×1920 so its rows exist as children before the
        // click.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        list.getChildAt(row).performClick()
        // Waits until a new dialog replaces the one seen before the tap.
        await { ShadowDialog.getLatestDialog() !== before }
        return dialogText()
    }

    private fun dialogText(): String {
        val dialog = ShadowDialog.getLatestDialog()
        val chat = dialog.findViewById<Button>(R.id.mBtnChat)
        // A hidden chat button is written as "-".
        return listOf(dialog.findViewById<TextView>(R.id.mTvStatusFriend).text,
                if (chat.visibility == View.VISIBLE) chat.text else "-",
                dialog.findViewById<Button>(R.id.mBtnBlock).text).joinToString("|")
    }

    private fun blockIsSet() = runBlocking {
        // Asks the server, as Ann about Bob, and returns isBlock: 0 before a block, 1 after.
        app.component.repository().getUserInfo(UserInfoInput(ann.id, ann.token).apply { userId = bob.id })
    }.firstModel()!!.isBlock

    private fun confirmBlock() {
        // Tapping Block in the info dialog opens a MaterialDialog, and its positive button
        // confirms.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.mBtnBlock).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        idle()
    }

    @Test
    fun sendsTypesShowsUserInfoAndBlocks() {
        // Bob's message is stored before the activity starts, so it shows in the first load.
        chats.sendMessage("groups/chats", MessageModel(bob.id, "Bob", "hello", 1, 0))
        val activity = Robolectric.buildActivity(ChatGroupActivity::class.java).setup().get()
        idle()
        val rows = activity.mAdapter!!.listModels!!
        assertEquals(listOf("hello"), rows.map { it.msg })

        // Entering text writes Ann's id to groups/typing. Sending resets it to 0 and appends Ann's
        // row with her name from the prefs.
        activity.findViewById<EditText>(R.id.mEdInputMsg).setText("hi all")
        idle()
        assertEquals(ann.id, typing())
        // Ann's own typing leaves the subtitle empty; only Bob's id in groups/typing shows
        // info_someone_typing.
        assertEquals("", activity.supportActionBar!!.subtitle.toString())
        activity.findViewById<View>(R.id.mBtnSend).performClick()
        idle()
        assertEquals(0L, typing())
        assertEquals("${ann.id}|Ann|hi all", rows.last().let { "${it.uid}|${it.name}|${it.msg}" })
        chats.setValueAtPath("groups/typing", bob.id)
        idle()
        assertEquals(app.getString(R.string.info_someone_typing), activity.supportActionBar!!.subtitle)

        // Row 0 is Bob's hello, and an online user gets Chat now and Block.
        assertEquals("Online|Chat now|Block", tapRow(activity, 0))
        // offline: the block is refused before anything is sent
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetworkInfo
        // A null active network counts as offline; the old value is kept so it can be restored
        // afterwards.
        shadowOf(manager).setActiveNetworkInfo(null)
        confirmBlock()
        assertEquals(app.getString(R.string.info_lose_internet), ShadowToast.getTextOfLatestToast())
        assertEquals(0, blockIsSet())

        shadowOf(manager).setActiveNetworkInfo(network)
        tapRow(activity, 0)
        confirmBlock()
        // The block reaches the server asynchronously, so this polls until it reads 1.
        await { blockIsSet() == 1 }
        assertEquals(1, blockIsSet())
        // Once blocked, the dialog offers Back and Unblock.
        assertEquals("Blocked|Back|Unblock", tapRow(activity, 0))
    }

    @Test
    fun dialogButtonsFollowStatus() {
        val activity = Robolectric.buildActivity(ChatGroupActivity::class.java).setup().get()
        // userStatus 0..4 give Offline, Online, Not available, Blocked and Has blocked you. A null
        // user shows Not available, and the user with id 3 and status 3 gets Cancel instead of
        // Unblock.
        val shown = (0..4).map {
            // onUserClicked is called directly, with no list row or network involved.
            activity.onUserClicked(UserModel(7, "Cat", userStatus = it))
            dialogText()
        } + listOf(null, UserModel(3, "Admin", userStatus = 3)).map {
            activity.onUserClicked(it)
            dialogText()
        }
        assertEquals(listOf("Offline|Chat now|Block", "Online|Chat now|Block", "Not available|-|Cancel",
                "Blocked|Back|Unblock", "Has blocked you|-|Cancel", "Not available|-|Cancel", "Blocked|Back|Cancel"), shown)
    }
}
