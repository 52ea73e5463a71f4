/*
 * Opens the settings screen the way a user does, by tapping the settings button on MainActivity
 * and building SettingActivity from the intent that tap started. It checks the version and welcome
 * texts, then clicks each settings row in turn and records the action and target of the intent
 * each row starts.
 */
package com.alledor.live.tv.ui.setting

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.alledor.live.tv.R
import com.alledor.live.tv.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    @Test
    fun showsVersionWelcomeAndSixRowsWithTheirIntents() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.mBtnSettings).performClick()
        // Building from the started intent gives SettingActivity whatever extras MainActivity put
        // on it.
        val activity = Robolectric.buildActivity(SettingActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals("Version 1.0", activity.findViewById<TextView>(R.id.mTvVersion).text.toString())
        assertEquals(activity.getString(R.string.format_info_welcome, activity.getString(R.string.app_name)),
                activity.findViewById<TextView>(R.id.mTvInfoSetting).text.toString())

        val rows = activity.findViewById<LinearLayout>(R.id.mLayoutSetting)
        val opened = (0 until rows.childCount).map { i ->
            rows.getChildAt(i).findViewById<View>(R.id.mLayoutItem).performClick()
            val intent = shadowOf(activity).nextStartedActivity
            // The share row starts a chooser whose text sits in the wrapped EXTRA_INTENT, while
            // link rows carry their address as data, so dataString is used first and the wrapped
            // text only when dataString is null.
            val inner = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            "${intent.action} ${intent.dataString ?: inner?.getStringExtra(Intent.EXTRA_TEXT)}"
        }
        val store = "https://play.google.com/store/apps/details?id=com.alledor.live.tv"
        // Rows are compared in order and by count, so a reordered, added or removed row fails the
        // test even when every link is right.
        assertEquals(listOf("${Intent.ACTION_VIEW} $store",
                "${Intent.ACTION_CHOOSER} " + activity.getString(R.string.info_share_app, activity.getString(R.string.app_name), store),
                "${Intent.ACTION_SENDTO} mailto:contact@site.example",
                "${Intent.ACTION_VIEW} https://www.facebook.com/ExamplePage",
                "${Intent.ACTION_VIEW} http://site.example/privacy_policy.html",
                "${Intent.ACTION_VIEW} https://site.example/privacy-policy.html"), opened)
    }
}
