/*
 * Shows and edits the signed-in user's profile (name, avatar and email, all read from shared
 * preferences) and offers renaming, avatar upload and logout. initData injects dependencies, loads
 * the stored profile into three input objects and builds the setting rows. initViews subscribes to
 * the view model's LiveData, and those results write back to preferences and send updateUserField
 * calls. Avatar changes run picker, then onActivityResult, then processAvatar (cache and upload),
 * then the avatarResult observer. Both logout observers set navigateToMain, so the user-field
 * observer clears storage and opens MainActivity once the field write completes.
 */
package com.alledor.live.tv.ui.profile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.afollestad.materialdialogs.customview.customView
import com.appkit.core.cache.CacheDirectory
import com.ypylibs.data.storage.SharedPrefStorage
import com.library.base.utils.TextFilter
import com.balysv.materialripple.MaterialRippleLayout
import app.di.component.MainComponent
import com.livetv.app.core.input.UpdateInput
import com.livetv.app.core.input.UploadAvatarInput
import app.tv.live.core.input.UserInput
import app.ui.base.MovieBaseActivity
import app.core.dialog.DialogManager
import app.tv.live.core.common.factory.ViewModelFactory
import com.alledor.live.tv.utils.image.ImageLoader
import com.live.tv.app.common.util.IntentUtils
import app.core.utils.NetworkUtils
import com.livetv.app.core.viewmodel.ProfileViewModel
import com.alledor.live.tv.R
import com.alledor.live.tv.ui.chathome.ChatHomeActivity
import com.alledor.live.tv.ui.main.MainActivity
import kotlinx.android.synthetic.main.activity_profile.*
import kotlinx.coroutines.launch
import java.io.File
import jp.wasabeef.glide.transformations.CropCircleTransformation
import java.util.Locale
import javax.inject.Inject

class ProfileActivity : MovieBaseActivity(), View.OnClickListener {

    @Inject
    lateinit var mainComponent: MainComponent

    @Inject
    lateinit var viewModelFactory: ViewModelFactory

    @Inject
    lateinit var dialogManager: DialogManager

    @Inject
    lateinit var sharedPrefStorage: SharedPrefStorage

    @Inject
    lateinit var profileViewModel: ProfileViewModel

    @Inject
    lateinit var rootCacheDirectory: CacheDirectory

    /**
     * These three inputs are rebuilt together by loadProfileFromPrefs and must be set before any
     * dialog, upload or observer callback reads them.
     */
    private lateinit var updateInput: UpdateInput
    private lateinit var userInput: UserInput
    private lateinit var uploadAvatarInput: UploadAvatarInput
    /**
     * Holds the last picked image, or null after a failed cache step so the stored avatar is shown
     * again.
     */
    private var avatarUri: Uri? = null
    private var navigateToMain = false
    /**
     * One transformation instance is shared by every avatar load, so remote and picked images are
     * cropped the same way.
     */
    private val circleTransform: CropCircleTransformation = CropCircleTransformation()

    override fun getLayoutResource(): Int = R.layout.activity_profile

    /**
     * viewModelFactory and dialogManager are lateinit, so this method depends on
     * mainComponent.inject having run in initData.
     */
    override fun initViews() {
        super.initViews()
        profileViewModel = ViewModelProvider(this, viewModelFactory).get(ProfileViewModel::class.java)
        profileViewModel.profileResult().observe(this) { resource ->
            handleResponse(resource, dialogManager)
        }
        profileViewModel.logoutResponse().observe(this) { resource ->
            handleResponse(resource, dialogManager)
            // State 2 marks a refused logout. Setting navigateToMain makes the user-field observer
            // clear storage and leave for MainActivity once its write ends.
            if (resource.state == 2) {
                navigateToMain = true
                profileViewModel.updateUserField(userInput.id(), "action", -4)
            }
        }
        // States 1 and 2 end the write and hide the loading dialog, and any other state shows it.
        // Storage is cleared only on those two states, never while the write is still in progress.
        profileViewModel.userFieldResponse().observe(this) { resource ->
            if (resource.state == 1 || resource.state == 2) {
                dialogManager.dismissLoading()
                if (navigateToMain) {
                    // Stored profile and session values are wiped before MainActivity starts, and
                    // only when a logout set navigateToMain first.
                    sharedPrefStorage.clear()
                    goToMain()
                }
            } else {
                dialogManager.showLoading()
            }
        }
        // The message path of a logout result starts the same field write as a refused logout, and
        // also sets navigateToMain.
        profileViewModel.logoutResult().observe(this) { result ->
            processResult(result, onMessage = {
                navigateToMain = true
                profileViewModel.updateUserField(userInput.id(), "action", -4)
            })
        }
        // A successful name update mirrors each non-empty value into preferences. Only the name
        // also refreshes the header and is written to the user field.
        profileViewModel.infoResult().observe(this) { result ->
            processResult(result, onMessage = {
                showToast(R.string.info_update_profile_success)
                if (updateInput.name().isNotEmpty()) {
                    sharedPrefStorage.put("user_name", updateInput.name())
                    mTvUserName.text = updateInput.name()
                    profileViewModel.updateUserField(userInput.id(), "name", updateInput.name())
                }
                if (updateInput.avatar().isNotEmpty()) {
                    sharedPrefStorage.put("user_avatar", updateInput.avatar())
                }
            })
        }
        // A response without img is ignored. Otherwise loadProfileFromPrefs redraws the avatar and
        // rebuilds the inputs with the new value before the "img" field is written.
        profileViewModel.avatarResult().observe(this) { result ->
            processResult(result, onModel = {
                if (it.img != null) {
                    showToast(R.string.info_update_profile_success)
                    sharedPrefStorage.put("user_avatar", it.img!!)
                    loadProfileFromPrefs()
                    profileViewModel.updateUserField(userInput.id(), "img", it.img!!)
                }
            })
        }
    }

    override fun initData() {
        // The component is built and injected before super.initData, and every @Inject field is
        // lateinit until inject(this) returns.
        val builder = getAppComponent().mainComponentBuilder()
        builder.activity(this)
        mainComponent = builder.build()
        mainComponent.inject(this)
        super.initData()
        setupToolbar(0, true)
        setToolbarTitle(R.string.title_profile)
        // This fills updateInput, userInput and uploadAvatarInput, which the rows built next rely
        // on when tapped.
        loadProfileFromPrefs()
        buildSettingItems()
    }

    private fun addSettingItem(@StringRes titleId: Int, content: String = "", action: (() -> Unit)? = null) {
        val inflater = LayoutInflater.from(this)
        val container = mLayoutSettings
        // The row is inflated with the container as parent for correct params but not attached,
        // and is then added once with explicit full-width params.
        val itemView = inflater.inflate(R.layout.item_profile, container, false)
        itemView.findViewById<TextView>(R.id.mTxtTitle).setText(titleId)
        itemView.findViewById<TextView>(R.id.mTvContent).text = content.ifEmpty { "" }
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        container.addView(itemView, layoutParams)
        // Only rows given an action get a click handler. The email row has none and stays inert.
        if (action != null) {
            itemView.findViewById<RelativeLayout>(R.id.mLayoutItem).setOnClickListener(ItemClickListener(action))
        } else {
            // Items without an action are shown read-only
            itemView.findViewById<TextView>(R.id.mImgChevron).visibility = View.GONE
            itemView.findViewById<MaterialRippleLayout>(R.id.mLayoutRippleBt).isEnabled = false
        }
    }

    /**
     * Back always opens ChatHomeActivity and finishes this screen, and returning true reports the
     * back event as handled.
     */
    override fun navigateBack(): Boolean {
        startActivity(Intent(this, ChatHomeActivity::class.java))
        finish()
        return true
    }

    private fun openImagePicker() {
        // A failure to launch the chooser is only printed, and the user gets no message.
        try {
            val intent = Intent().apply {
                type = "image/*"
                action = Intent.ACTION_GET_CONTENT
            }
            startActivityForResult(
                Intent.createChooser(intent, getString(R.string.title_select_picture)),
                REQUEST_CODE_SELECT_PICTURE
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for this screen's request code with a non-null content URI is
        // processed. Cancelled picks change nothing.
        if (requestCode == REQUEST_CODE_SELECT_PICTURE && resultCode == Activity.RESULT_OK && data != null && data.data != null) {
            val uri = data.data
            try {
                setAvatarUri(uri)
                // processAvatar is a suspend function, so it runs in the view model's coroutine
                // scope.
                profileViewModel.viewModelScope.launch {
                    processAvatar()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                showToast(R.string.info_select_image_error)
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.mBtnPrivacy -> IntentUtils.openUrl(this, PRIVACY_URL)
            R.id.mBtnTos -> IntentUtils.openUrl(this, TOS_URL)
            R.id.mBtnLogOut -> showLogoutDialog()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The cached avatar file is removed when the screen is destroyed.
        rootCacheDirectory.delete(AVATAR_FILE_NAME)
    }

    companion object {
        private const val PRIVACY_URL = "http://streamapp.example/privacy_policy.html"
        private const val TOS_URL = "https://streamapp.example/privacy-policy.html"
        private const val AVATAR_FILE_NAME = "img_avatar.jpg"
        private const val REQUEST_CODE_SELECT_PICTURE = 1000
    }

    private fun goToMain() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Names are compared lowercase in the default locale, so a name that differs from an admin
     * entry only in letter case still counts as an admin name.
     */
    private fun isAdminName(name: String): Boolean {
        val adminNames = resources.getStringArray(R.array.array_admins)
        for (adminName in adminNames) {
            if (adminName.lowercase(Locale.getDefault()) == name.lowercase(Locale.getDefault())) {
                return true
            }
        }
        return false
    }

    /**
     * Checks run in order: offline only toasts, a null URI restores the stored avatar, and
     * otherwise loading is shown while the image is cached and uploaded.
     */
    private suspend fun processAvatar() {
        if (!NetworkUtils.isOnline(this)) {
            showToast(R.string.info_lose_internet)
            return
        }
        if (avatarUri == null) {
            loadProfileFromPrefs()
            showToast(R.string.info_select_image)
            return
        }
        dialogManager.showLoading()
        val filePath = rootCacheDirectory.cacheImage(this, avatarUri, AVATAR_FILE_NAME, 80)
        // cacheImage returns null on failure. That path clears the upload file, hides loading,
        // forgets the picked URI and redraws the stored avatar.
        if (filePath != null) {
            uploadAvatarInput.setFile(File(filePath))
            profileViewModel.uploadAvatar(uploadAvatarInput)
        } else {
            uploadAvatarInput.setFile(null)
            dialogManager.dismissLoading()
            avatarUri = null
            loadProfileFromPrefs()
            showToast(R.string.info_select_image_error)
        }
    }

    private fun loadProfileFromPrefs() {
        val name = sharedPrefStorage.get("user_name", String::class)
        // An empty stored name shows the unknown-user title instead.
        mTvUserName.text = if (name.isNotEmpty()) name else getString(R.string.title_unknown)
        var avatar = sharedPrefStorage.get("user_avatar", String::class)
        if (avatar.isNotEmpty()) {
            // Relative avatar paths are resolved against the upload directory
            if (!avatar.startsWith("http")) {
                avatar = "https://mediahost.example/repelis/uploads/app_users/$avatar"
            }
            ImageLoader.displayImage(this, mImgAvatar, avatar, circleTransform, placeholderRes = R.drawable.ic_avatar_default)
        }
        val id = sharedPrefStorage.get("id", Long::class)
        val sessionToken = sharedPrefStorage.get("user_token", String::class)
        val pushToken = sharedPrefStorage.get("push_tokens", String::class)
        // Because the inputs are recreated here, a name set earlier through setName is replaced by
        // whatever preferences now hold.
        updateInput = UpdateInput(id, sessionToken, pushToken, name, avatar)
        userInput = UserInput(id, sessionToken)
        uploadAvatarInput = UploadAvatarInput(id, sessionToken, avatar)
    }

    private fun buildSettingItems() {
        // Existing rows are cleared first, so calling this again does not duplicate them.
        mLayoutSettings.removeAllViews()
        val email = sharedPrefStorage.get("user_email", String::class)
        addSettingItem(R.string.title_email, email)
        addSettingItem(R.string.title_change_name) { showChangeNameDialog() }
        addSettingItem(R.string.title_change_avatar) { openImagePicker() }
    }

    private fun showChangeNameDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_profile_input, null)
        val inputName = dialogView.findViewById<AppCompatEditText>(R.id.mInputProfile)
        inputName.hint = String.format(getString(R.string.format_hint_name), "20")
        inputName.setText(updateInput.name())
        val dialog = dialogManager.createDialog(R.string.title_change_name, 0, R.string.title_cancel)
        dialog.customView(view = dialogView)
        // getColor returns ARGB, and substring(2) drops the alpha byte, so 0xFF3366CC becomes
        // "ff3366cc" and then "#3366cc" for the HTML font tag.
        val colorHex = Integer.toHexString(ContextCompat.getColor(this, R.color.chat_accent_color)).substring(2)
        val colorHtml = "#$colorHex"
        val positiveText = "<font color=\"$colorHtml\">${getString(R.string.title_update)}</font>"
        // The text is read when the button is pressed and trimmed before validation.
        dialog.positiveButton(text = TextFilter.fromHtml(positiveText)) {
            NetworkUtils.hideKeyboard(this@ProfileActivity, dialogView.findViewById<AppCompatEditText>(R.id.mInputProfile))
            val newName = dialogView.findViewById<AppCompatEditText>(R.id.mInputProfile).text?.toString()
            updateName(newName?.trim())
        }
        inputName.requestFocus()
        dialog.show()
    }

    private fun showLogoutDialog() {
        val logoutMessage = getString(R.string.info_logout)
        // Connectivity is checked when the user confirms, not when the dialog opens.
        dialogManager.showConfirmDialog(
            titleRes = R.string.title_confirm,
            positiveRes = R.string.title_sign_out,
            negativeRes = R.string.title_cancel,
            message = logoutMessage,
            onPositive = {
                if (NetworkUtils.isOnline(this)) {
                    profileViewModel.logout(userInput)
                } else {
                    showToast(R.string.info_lose_internet)
                }
            }
        )
    }

    /**
     * With "  Ana " typed, the trimmed "Ana" is rejected if it matches an admin name. It is sent
     * only when it differs from the current name, and an unchanged name does nothing silently.
     * Null or blank input shows the name error.
     */
    private fun updateName(nameInput: String?) {
        when {
            !NetworkUtils.isOnline(this) -> showToast(R.string.info_lose_internet)
            nameInput != null && nameInput.isNotEmpty() -> {
                if (isAdminName(nameInput)) {
                    showToast(R.string.info_put_wrong_name)
                } else {
                    if (nameInput != updateInput.name()) {
                        updateInput.setName(nameInput)
                        profileViewModel.updateName(updateInput)
                    }
                }
            }
            else -> showToast(R.string.info_name_error)
        }
    }

    /**
     * The previous cached avatar file is deleted before previewing a new URI, so the next
     * cacheImage call writes a fresh file. A null URI shows the default drawable.
     */
    private fun setAvatarUri(uri: Uri?) {
        avatarUri = uri
        if (uri != null) {
            rootCacheDirectory.delete(AVATAR_FILE_NAME)
            ImageLoader.displayImage(this, mImgAvatar, uri, circleTransform, placeholderRes = R.drawable.ic_avatar_default)
        } else {
            mImgAvatar.setImageResource(R.drawable.ic_avatar_default)
        }
    }

    /**
     * Adapts a Kotlin lambda to View.OnClickListener for the setting rows.
     */
    private class ItemClickListener(private val action: () -> Unit) : View.OnClickListener {
        override fun onClick(v: View?) {
            action()
        }
    }
}
