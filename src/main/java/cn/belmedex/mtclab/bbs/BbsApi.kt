/*
 * Declares the forum's Retrofit endpoints, all relative to the client's base URL under bbs/. Reads
 * are GET calls with query parameters. Writes are form-encoded POSTs, map-bodied POSTs handed to
 * the configured converter, or one multipart upload. Post actions address bbs/p/{id}/ and reply
 * actions address bbs/r/{id}/, so the id kind must match the route. Every method suspends, so
 * callers run them inside a coroutine.
 */
package cn.belmedex.mtclab.bbs

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * 论坛 API。
 *
 * 所有方法都返回 Response<T>，这样非 2xx 时 Retrofit 不会抛异常，调用方可以自己读取错误体。
 */
interface BbsApi {
    @GET("bbs/meta/") suspend fun meta(): Response<BMeta>

    @GET("bbs/tags/") suspend fun tags(@Query("q") q: String): Response<BTagsResp>

    @GET("bbs/users/") suspend fun users(@Query("q") q: String): Response<BUsersResp>

    /**
     * Each map entry becomes one query parameter, so callers choose which filters are sent.
     */
    @GET("bbs/posts/") suspend fun posts(@QueryMap query: Map<String, String>): Response<BListResp>

    /**
     * The default exclude of 0 is still sent as exclude=0 on every call.
     */
    @GET("bbs/similar/") suspend fun similar(
        @Query("q") q: String,
        @Query("exclude") exclude: Int = 0,
    ): Response<BSimilarResp>

    @FormUrlEncoded
    @POST("bbs/preview/") suspend fun preview(
        @Field("fmt") fmt: String,
        @Field("content") content: String,
    ): Response<BPreview>

    @POST("bbs/ai/suggest/") suspend fun aiSuggest(@Body body: Map<String, @JvmSuppressWildcards Any>): Response<BSuggest>

    @Multipart
    @POST("bbs/upload/") suspend fun upload(
        @Part file: MultipartBody.Part,
        @Part("accept") accept: RequestBody,
    ): Response<BUpload>

    @POST("bbs/report/") suspend fun report(@Body body: Map<String, @JvmSuppressWildcards Any>): Response<BOk>

    @POST("bbs/like/") suspend fun like(@Body body: Map<String, @JvmSuppressWildcards Any>): Response<BOk>

    @POST("bbs/toggle/") suspend fun toggle(@Body body: Map<String, @JvmSuppressWildcards Any>): Response<BOk>

    @GET("bbs/drafts/") suspend fun drafts(): Response<BDraftsResp>

    @GET("bbs/p/{id}/") suspend fun detail(
        @Path("id") id: Int,
        @Query("page") page: Int,
        @Query("order") order: String,
    ): Response<BDetailResp>

    @FormUrlEncoded
    @POST("bbs/p/{id}/reply/") suspend fun reply(
        @Path("id") id: Int,
        @Field("content") content: String,
    ): Response<BOk>

    /**
     * Retrofit rejects a form-encoded method without fields, so the fixed x=1 gives this id-only
     * request a body; accept does the same.
     */
    @FormUrlEncoded
    @POST("bbs/p/{id}/publish/") suspend fun publish(
        @Path("id") id: Int,
        @Field("x") x: String = "1",
    ): Response<BOk>

    @FormUrlEncoded
    @POST("bbs/p/{id}/flag/") suspend fun flag(
        @Path("id") id: Int,
        @Field("what") what: String,
    ): Response<BOk>

    /**
     * With the default, the form still carries an empty note field.
     */
    @FormUrlEncoded
    @POST("bbs/p/{id}/delete/") suspend fun delete(
        @Path("id") id: Int,
        @Field("note") note: String = "",
    ): Response<BOk>

    @GET("bbs/p/{id}/source/") suspend fun source(@Path("id") id: Int): Response<BSource>

    /**
     * Each map entry is sent as one form field; create uses the same form.
     */
    @FormUrlEncoded
    @POST("bbs/p/{id}/edit/") suspend fun edit(
        @Path("id") id: Int,
        @FieldMap fields: Map<String, @JvmSuppressWildcards String>,
    ): Response<BOk>

    @FormUrlEncoded
    @POST("bbs/r/{id}/delete/") suspend fun replyDelete(
        @Path("id") id: Int,
        @Field("note") note: String = "",
    ): Response<BOk>

    @FormUrlEncoded
    @POST("bbs/r/{id}/edit/") suspend fun replyEdit(
        @Path("id") id: Int,
        @Field("content") content: String,
    ): Response<BOk>

    @FormUrlEncoded
    @POST("bbs/r/{id}/accept/") suspend fun accept(
        @Path("id") id: Int,
        @Field("x") x: String = "1",
    ): Response<BOk>

    @FormUrlEncoded
    @POST("bbs/new/") suspend fun create(
        @FieldMap fields: Map<String, @JvmSuppressWildcards String>,
    ): Response<BOk>

    @GET("bbs/u/{id}/") suspend fun profile(
        @Path("id") id: Int,
        @Query("tab") tab: String,
        @Query("page") page: Int,
    ): Response<BProfileResp>
}
