/*
 * The server's endpoints are declared for Retrofit. Most are form-encoded POSTs under api/, the
 * catalogue reads are GETs with query parameters, and the avatar upload is multipart. The push is
 * a JSON POST to whatever absolute URL the caller passes. Every server call decodes into the
 * YPYResult envelope through the Gson converter that ApiRepository installs. Because they are
 * suspend functions that return bodies directly, a non-2xx reply throws HttpException rather than
 * returning.
 */
package com.ypylibs.data.repository

import com.ypylibs.data.model.BaseModel
import com.ypylibs.data.model.GenreModel
import com.ypylibs.data.model.MovieModel
import com.ypylibs.data.model.SeasonModel
import com.ypylibs.data.model.SeriesModel
import com.ypylibs.data.model.UserModel
import com.ypylibs.data.repository.fcm.model.FCMNotificationInput
import com.ypylibs.data.repository.fcm.model.FCMResult
import com.ypylibs.domain.entity.YPYResult
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Url

/** The server's calls, as Retrofit builds them. */
internal interface ApiService {
    @FormUrlEncoded
    @POST("api/signin")
    suspend fun signIn(
        @Field("name") name: String?, @Field("email") email: String?, @Field("password") password: String?,
        @Field("photoUrl") photoUrl: String?, @Field("pushToken") pushToken: String?, @Field("appVersion") appVersion: String?
    ): YPYResult<UserModel>

    @FormUrlEncoded
    @POST("api/check-user")
    suspend fun checkUser(@Field("id") id: Long, @Field("token") token: String?): YPYResult<BaseModel>

    /**
     * name and avatar are non-null, so both are always sent, even when empty.
     */
    @FormUrlEncoded
    @POST("api/update-info")
    suspend fun updateInfo(
        @Field("id") id: Long, @Field("token") token: String?, @Field("pushToken") pushToken: String?,
        @Field("name") name: String, @Field("avatar") avatar: String
    ): YPYResult<BaseModel>

    @Multipart
    @POST("api/upload-avatar")
    suspend fun uploadAvatar(@Part("id") id: RequestBody, @Part("token") token: RequestBody, @Part avatar: MultipartBody.Part?): YPYResult<UserModel>

    @FormUrlEncoded
    @POST("api/logout")
    suspend fun logout(@Field("id") id: Long, @Field("token") token: String?): YPYResult<BaseModel>

    /**
     * token is required here, while a null userCode is left out of the form.
     */
    @FormUrlEncoded
    @POST("api/push-token")
    suspend fun updatePushToken(@Field("userId") userId: Long, @Field("userCode") userCode: String?, @Field("token") token: String): YPYResult<BaseModel?>

    @FormUrlEncoded
    @POST("api/user-info")
    suspend fun getUserInfo(@Field("id") id: Long, @Field("token") token: String?, @Field("userId") userId: Long): YPYResult<UserModel>

    @FormUrlEncoded
    @POST("api/block")
    suspend fun updateBlock(
        @Field("userId") userId: Long, @Field("token") token: String?, @Field("friendId") friendId: Long, @Field("block") block: Int
    ): YPYResult<BaseModel>

    @GET("api/genres")
    suspend fun getGenres(): YPYResult<GenreModel>

    /**
     * No parameter is nullable, so all four query values are present on every request.
     */
    @GET("api/movies")
    suspend fun getMovies(
        @Query("type") type: Int, @Query("genreId") genreId: Long, @Query("offset") offset: Int, @Query("limit") limit: Int
    ): YPYResult<MovieModel>

    @GET("api/series")
    suspend fun getSeries(@Query("offset") offset: Int, @Query("limit") limit: Int): YPYResult<SeriesModel>

    @GET("api/seasons")
    suspend fun getSeasons(@Query("seriesId") seriesId: Long): YPYResult<SeasonModel>

    @POST
    suspend fun sendPush(@Url url: String, @Body input: FCMNotificationInput): FCMResult
}
