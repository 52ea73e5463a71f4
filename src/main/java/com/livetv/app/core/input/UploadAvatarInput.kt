package com.livetv.app.core.input

import java.io.File

/** A new avatar image for the user; avatar is the current one. */
class UploadAvatarInput(val id: Long, val token: String?, val avatar: String?) {
    private var file: File? = null

    fun file(): File? = file

    fun setFile(file: File?) {
        this.file = file
    }
}
