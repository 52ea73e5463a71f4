/*
 * Each public method turns its input object into the form fields, parts or queries that ApiService
 * declares, and runs the generated call inside call(). call() turns any exception other than
 * cancellation into a YPYResult that holds the HTTP code or STATUS_NO_ANSWER and the localized
 * server-error text. The Retrofit service is built once per instance from the api_base_url
 * resource. It decodes replies with BaseModel's shared Gson. sendPush uses the same service but
 * posts to the absolute fcm_base_url, and it has its own catch.
 */
package com.ypylibs.data.repository

import android.content.Context
import app.tv.live.core.input.BlockInput
import app.tv.live.core.input.UserInfoInput
import app.tv.live.core.input.UserInput
import com.alledor.live.tv.R
import com.alledor.live.tv.domain.PushTokenParams
import com.library.base.utils.LogUtils
import com.live.tv.app.model.SignInInput
import com.livetv.app.core.input.UpdateInput
import com.livetv.app.core.input.UploadAvatarInput
import com.ypylibs.data.model.BaseModel
import com.ypylibs.data.model.GenreModel
import com.ypylibs.data.model.MovieModel
import com.ypylibs.data.model.SeasonModel
import com.ypylibs.data.model.SeriesModel
import com.ypylibs.data.model.UserModel
import com.ypylibs.data.repository.fcm.model.FCMNotificationInput
import com.ypylibs.data.repository.fcm.model.FCMResult
import com.ypylibs.domain.entity.YPYResult
import kotlinx.coroutines.CancellationException
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The app's server (accounts, blocking, profile, push tokens, the catalogue) and FCM's send call.
 * Every call answers: a failure (no connection, an HTTP error, a reply that is not the JSON envelope)
 * comes back as a result with a non-200 status and a message, never as an exception.
 */
class ApiRepository(context: Context) {
    /**
     * The application context is kept, not the caller's. This field is read only by call(), for
     * the error message; the initializers below use the constructor parameter.
     */
    private val context = context.applicationContext
    private val fcmUrl = context.getString(R.string.fcm_base_url)
    private val service = Retrofit.Builder()
        .baseUrl(context.getString(R.string.api_base_url))
        .addConverterFactory(GsonConverterFactory.create(BaseModel.GSON))
        .build()
        .create(ApiService::class.java)

    /**
     * The sign-in fields go straight through as form fields; the signed-in user comes back as the
     * first model in datas.
     */
    suspend fun signIn(input: SignInInput): YPYResult<UserModel> = call {
        service.signIn(input.name, input.email, input.password, input.photoUrl, input.pushToken, input.appVersion)
    }

    suspend fun checkUser(input: UserInput): YPYResult<BaseModel> = call { service.checkUser(input.id, input.token) }

    /**
     * name() and avatar() are read from the input when the request is built.
     */
    suspend fun updateInfo(input: UpdateInput): YPYResult<BaseModel> = call {
        service.updateInfo(input.id, input.token, input.pushToken, input.name(), input.avatar())
    }

    suspend fun uploadAvatar(input: UploadAvatarInput): YPYResult<UserModel> = call {
        // With no file, image stays null and Retrofit leaves the avatar part out, so only id and
        // token are sent. A file is always labelled image/jpeg, under the part name avatar.
        val image = input.file()?.let {
            MultipartBody.Part.createFormData("avatar", it.name, RequestBody.create(MediaType.parse("image/jpeg"), it))
        }
        // Multipart parts take RequestBody values, so id and token are wrapped as text/plain. A
        // null token is sent as an empty string.
        service.uploadAvatar(text(input.id.toString()), text(input.token ?: ""), image)
    }

    suspend fun logout(input: UserInput): YPYResult<BaseModel> = call { service.logout(input.id, input.token) }

    suspend fun updatePushToken(params: PushTokenParams): YPYResult<BaseModel?> = call {
        service.updatePushToken(params.userId, params.userCode, params.token)
    }

    /**
     * id and token identify the caller; userId picks the user whose info is returned.
     */
    suspend fun getUserInfo(input: UserInfoInput): YPYResult<UserModel> = call {
        service.getUserInfo(input.id, input.token, input.userId)
    }

    suspend fun updateBlock(input: BlockInput): YPYResult<BaseModel> = call {
        service.updateBlock(input.userId, input.token, input.friendId, input.block)
    }

    suspend fun getGenres(): YPYResult<GenreModel> = call { service.getGenres() }

    /**
     * The list is paged by offset and limit; type and genreId pass through unchanged as query
     * values.
     */
    suspend fun getMovies(type: Int, genreId: Long, offset: Int, limit: Int): YPYResult<MovieModel> = call {
        service.getMovies(type, genreId, offset, limit)
    }

    suspend fun getSeries(offset: Int, limit: Int): YPYResult<SeriesModel> = call { service.getSeries(offset, limit) }

    suspend fun getSeasons(seriesId: Long): YPYResult<SeasonModel> = call { service.getSeasons(seriesId) }

    /** A failed send answers success 0. */
    suspend fun sendPush(input: FCMNotificationInput): FCMResult = try {
        service.sendPush(fcmUrl, input)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that a cancelled coroutine stops instead of being reported
        // as a failed send.
        throw e
    } catch (e: Exception) {
        LogUtils.logD(TAG, "===>sendPush failed: $e")
        FCMResult()
    }

    /**
     * Wraps a plain value as a text/plain part for the multipart upload.
     */
    private fun text(value: String): RequestBody = RequestBody.create(MediaType.parse("text/plain"), value)

    /**
     * Runs one request and hands back its result, or a failure result instead of an exception. For
     * example, a 404 reply throws HttpException and gives YPYResult(404, server error text). A
     * dropped connection or a body that is not the envelope throws something else and gives status
     * -1.
     */
    private suspend fun <T> call(request: suspend () -> YPYResult<T>): YPYResult<T> = try {
        request()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        LogUtils.logD(TAG, "===>request failed: $e")
        // datas stays null in this result, so isNotEmpty() is false and firstModel() returns null.
        YPYResult((e as? HttpException)?.code() ?: STATUS_NO_ANSWER, context.getString(R.string.info_server_error))
    }

    companion object {
        private const val TAG = "DCM"

        /** The status of a call that got no readable answer (no connection, not the JSON envelope). */
        const val STATUS_NO_ANSWER = -1
    }
}
