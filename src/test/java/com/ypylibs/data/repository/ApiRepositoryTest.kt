package com.ypylibs.data.repository

import apistub.ApiServerStub
import app.tv.live.core.input.UserInput
import com.alledor.live.tv.MovieApplication
import com.alledor.live.tv.R
import com.live.tv.app.model.SignInInput
import com.livetv.app.core.input.UploadAvatarInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ApiRepositoryTest {
    private val app = RuntimeEnvironment.getApplication() as MovieApplication
    private val repository = app.component.repository()

    @Before
    fun startServer() {
        ApiServerStub.start()
        ApiServerStub.reset()
    }

    @Test
    fun readsListsModelsAndRefusals() = runBlocking {
        val genres = repository.getGenres()
        assertEquals(200, genres.status)
        assertEquals(listOf("Action", "Comedy", "Drama", "Documentary"), genres.datas!!.map { it.name })

        val user = repository.signIn(SignInInput("Ann", "ann@example.org", "secret")).firstModel()!!
        val input = UserInput(user.id, user.token)
        assertEquals(200, repository.checkUser(input).status)

        // multipart: the id and token parts arrive as plain text, the image's bytes are kept
        val image = File.createTempFile("avatar", ".jpg").apply { writeBytes(byteArrayOf(-1, -40, 0, 13, 10, 13, 10, -1, -39)) }
        val upload = UploadAvatarInput(user.id, user.token, "").apply { setFile(image) }
        val uploaded = repository.uploadAvatar(upload).firstModel()!!
        assertTrue(uploaded.img!!.startsWith(ApiServerStub.BASE_URL + "uploads/"))
        assertEquals(image.readBytes().toList(), java.net.URL(uploaded.img).readBytes().toList())

        ApiServerStub.banUser(user.id)
        val banned = repository.checkUser(input)
        assertEquals(402, banned.status)
        assertEquals("Your account has been banned", banned.msg)
    }

    @Test
    fun serverDownGivesAFailedResultNotACrash() = runBlocking {
        ApiServerStub.stop()
        try {
            val result = repository.getGenres()
            assertNotEquals(200, result.status)
            assertEquals(app.getString(R.string.info_server_error), result.msg)
            assertNull(result.datas)
        } finally {
            ApiServerStub.start()
        }
    }
}
