package kotlinx.android.synthetic.main.activity_profile

import android.app.Activity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.alledor.live.tv.R

// Hand-written in place of the kotlin-android-extensions plugin's synthetic views of
// activity_profile: each looks the view up in the activity.

val Activity.mTvUserName: TextView get() = findViewById(R.id.mTvUserName)

val Activity.mLayoutSettings: LinearLayout get() = findViewById(R.id.mLayoutSettings)

val Activity.mImgAvatar: ImageView get() = findViewById(R.id.mImgAvatar)
