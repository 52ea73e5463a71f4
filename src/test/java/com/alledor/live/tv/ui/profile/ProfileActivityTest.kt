/*
 * Takes the profile screen through a rename, an avatar upload and a logout, and checks each change
 * in prefs, at the API stub and in the chat database. Ann is signed in at the stub, and a private
 * chat with her as user1 and a group message of hers are seeded before ProfileActivity opens.
 * Settings rows are found by index in mLayoutSettings: 0 is the e-mail row, 1 opens the rename
 * dialog and 2 starts the image picker. The test answers the picker with a registered content
 * stream. Asynchronous updates are awaited with waitFor, which idles the main looper between 10 ms
 * sleeps and returns silently after 1000 rounds.
 */
package com.alledor.live.tv.ui.profile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import apistub.ApiServerStub
import app.chat.firebase.ChatRealtimeRepository
import app.chat.firebase.FbRealtimeDatabase
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.alledor.live.tv.MovieApplication
import com.alledor.live.tv.R
import com.alledor.live.tv.ui.main.MainActivity
import com.live.tv.app.model.SignInInput
import com.ypylibs.data.model.ChatUserModel
import com.ypylibs.data.model.MessageModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {
    private val app = RuntimeEnvironment.getApplication() as MovieApplication
    private val prefs = app.component.prefs()
    private val chats = ChatRealtimeRepository(FbRealtimeDatabase())

    private fun waitFor(done: () -> Boolean) {
        for (i in 0 until 1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
    }

    private fun <T> read(path: String, cls: Class<T>): T? {
        var value: T? = null
        // The one-shot query delivers on the main looper, so the value is read only after idling;
        // it stays null if nothing is stored there.
        chats.queryModelOnce(path, cls, { value = it }, {})
        shadowOf(Looper.getMainLooper()).idle()
        return value
    }

    private fun row(activity: ProfileActivity, index: Int): View =
        activity.findViewById<LinearLayout>(R.id.mLayoutSettings).getChildAt(index)

    /**
     * Clicks row 1, fills the dialog's input and confirms; a rejected name is reported by a toast.
     */
    private fun rename(activity: ProfileActivity, name: String) {
        row(activity, 1).findViewById<View>(R.id.mLayoutItem).performClick()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.findViewById<EditText>(R.id.mInputProfile).setText(name)
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
    }

    @Test
    fun changesNameAndAvatarThenLogsOut() {
        ApiServerStub.start()
        ApiServerStub.reset()
        val user = runBlocking { app.component.repository().signIn(SignInInput("Ann", "ann@x.test", "pw", ApiServerStub.BASE_URL + "uploads/old.jpg")) }.firstModel()!!
        // Prefs are cleared after the sign-in and the returned user is saved, so the screen starts
        // from exactly that user.
        prefs.clear()
        prefs.saveUser(user)
        val uid = user.id
        // a private chat of the user and one of their group messages
        chats.setValueAtPath("private/c1", mapOf("user1" to ChatUserModel(uid, "Ann"), "user2" to ChatUserModel(99, "Zed"),
                "id$uid" to 1, "id99" to 1))
        chats.setValueAtPath("groups/chats/m1", MessageModel(uid, "Ann", "hi", 1L, 0))
        val activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        assertEquals("Ann", activity.findViewById<TextView>(R.id.mTvUserName).text.toString())
        assertEquals("ann@x.test", row(activity, 0).findViewById<TextView>(R.id.mTvContent).text.toString())
        // the e-mail row has no chevron: its address still sits after its label, and the bar's title is light
        waitFor { row(activity, 0).width > 0 }
        // The e-mail text starts to the right of its label.
        assertTrue(row(activity, 0).findViewById<View>(R.id.mTvContent).left > row(activity, 0).findViewById<View>(R.id.mTxtTitle).right)
        val bar = activity.findViewById<ViewGroup>(R.id.my_toolbar)
        // The title is the toolbar's only TextView child. A luminance above 0.5 means a light
        // colour.
        val title = (0 until bar.childCount).map { bar.getChildAt(it) }.filterIsInstance<TextView>().single()
        assertEquals(app.getString(R.string.title_profile), title.text.toString())
        assertTrue(Color.luminance(title.currentTextColor) > 0.5f)

        // An empty name gives info_name_error. "aDMIN" is still rejected with info_put_wrong_name,
        // even in mixed case.
        rename(activity, "")
        assertEquals(app.getString(R.string.info_name_error), ShadowToast.getTextOfLatestToast())
        rename(activity, "aDMIN")
        assertEquals(app.getString(R.string.info_put_wrong_name), ShadowToast.getTextOfLatestToast())
        val image = Uri.parse("content://media/external/images/1")
        // An 8x8 PNG is registered at the content URI, so the screen can read the picked image.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, it) }
        shadowOf(app.contentResolver).registerInputStream(image, png.toByteArray().inputStream())
        row(activity, 2).findViewById<View>(R.id.mLayoutItem).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        // Delivering RESULT_OK with that URI to the picker's request starts the upload.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(image))
        waitFor { prefs.get("user_avatar", String::class).contains("avatar_") }
        val img = ApiServerStub.user(uid).img
        // The stub stores the upload as uploads/avatar_<uid>_1.jpg, and prefs hold the same URL.
        assertEquals(ApiServerStub.BASE_URL + "uploads/avatar_${uid}_1.jpg", img)
        assertEquals(img, prefs.get("user_avatar", String::class))
        // The chat record's user1 image follows the new avatar.
        waitFor { read("private/c1/user1", ChatUserModel::class.java)!!.img == img }

        // The new name reaches the group message, the server, prefs, the screen header and the
        // private chat record.
        rename(activity, "Bob")
        waitFor { read("groups/chats/m1", MessageModel::class.java)?.name == "Bob" }
        assertEquals("Bob", ApiServerStub.user(uid).name)
        assertEquals("Bob", prefs.get("user_name", String::class))
        assertEquals("Bob", activity.findViewById<TextView>(R.id.mTvUserName).text.toString())
        assertEquals("Bob", read("private/c1/user1", ChatUserModel::class.java)!!.name)
        // the name change keeps the new avatar, on the device and at the server
        assertEquals(img, prefs.get("user_avatar", String::class))
        assertEquals(img, ApiServerStub.user(uid).img)

        // Logging out is confirmed in a dialog. It finishes the screen, clears the login, sets
        // action -4 on the chat record and starts MainActivity.
        activity.findViewById<View>(R.id.mBtnLogOut).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        waitFor { activity.isFinishing }
        assertEquals(false, prefs.isLoggedIn())
        assertEquals(-4, read("private/c1/user1", ChatUserModel::class.java)!!.action)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
