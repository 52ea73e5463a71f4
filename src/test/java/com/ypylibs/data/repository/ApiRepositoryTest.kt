/*
 * Drives the app's repository against ApiServerStub under Robolectric and checks that envelope
 * replies reach callers as status, msg and datas. The cases are the genre list, a sign-in followed
 * by a session check that turns into a 402 refusal once the user is banned, and a failed result,
 * not an exception, when the server is stopped.
 */
package com.ypylibs.data.repository

import apistub.ApiServerStub
import app.tv.live.core.input.UserInput
import com.alledor.live.tv.MovieApplication
import com.alledor.live.tv.R
import com.live.tv.app.model.SignInInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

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

        // After reset there are no users, so this sign-in creates a fresh account whose id and
        // token checkUser then presents.
        val user = repository.signIn(SignInInput("Ann", "ann@example.org", "secret")).firstModel()!!
        val input = UserInput(user.id, user.token)
        assertEquals(200, repository.checkUser(input).status)

        // Only server state changes here; the id and token that passed above now meet the ban
        // refusal.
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
