/*
 * Declares the Retrofit suspend endpoints for chat, calendar and desktop QR login. Each returns a
 * Response wrapper, so callers check the HTTP status and body themselves instead of getting an
 * exception on non-2xx codes. Most POST calls take a loosely typed map body that the configured
 * converter serializes, so key names and value types are checked only by the server. Reads use GET
 * queries or path segments, and upload is the one multipart call.
 */
package cn.belmedex.mtclab.chat

import cn.belmedex.mtclab.cal.CalEventResp
import cn.belmedex.mtclab.cal.CalEventsResp
import cn.belmedex.mtclab.cal.CalOkResp
import cn.belmedex.mtclab.cal.CalUsersResp
import cn.belmedex.mtclab.qr.QrConfirmResp
import cn.belmedex.mtclab.qr.QrScanResp
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/** 聊天接口。 */
interface ChatApi {
    @GET("chat/bootstrap/") suspend fun bootstrap(): Response<BootstrapResp>

    /**
     * All five query values are non-null, so every poll request always carries each parameter.
     */
    @GET("chat/poll/") suspend fun poll(
        @Query("cursor") cursor: Int,
        @Query("v") v: Long,
        @Query("ut") ut: Long,
        @Query("known") known: String,
        @Query("bg") bg: Int,
    ): Response<PollResp>

    /**
     * Retrofit leaves a null before out of the query string, so the default call fetches without
     * that bound.
     */
    @GET("chat/messages/") suspend fun messages(
        @Query("conv") conv: Int,
        @Query("before") before: Int? = null,
    ): Response<MessagesResp>

    /**
     * Any of the four filters may be null, and Retrofit drops null queries, so a search can be
     * narrowed by any combination of them.
     */
    @GET("chat/search/") suspend fun search(
        @Query("q") q: String?,
        @Query("conv") conv: Int?,
        @Query("kind") kind: String?,
        @Query("before") before: Int?,
    ): Response<SearchResp>

    @POST("chat/open/") suspend fun open(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<ConvResp>

    @POST("chat/send/") suspend fun send(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<MsgResp>

    @POST("chat/typing/") suspend fun typing(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<OkResp>

    @POST("chat/read/") suspend fun read(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<OkResp>

    @POST("chat/flags/") suspend fun flags(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<OkResp>

    @POST("chat/hide/") suspend fun hide(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<OkResp>

    @POST("chat/recall/") suspend fun recall(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<MsgResp>

    @POST("chat/clear/") suspend fun clear(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<OkResp>

    @POST("chat/status/") suspend fun status(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<StatusResp>

    /**
     * The message id is written into the URL path, not the query.
     */
    @GET("chat/record/{mid}/") suspend fun record(@Path("mid") mid: Int): Response<RecordResp>

    @POST("chat/transcribe/") suspend fun transcribe(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<TranscribeResp>

    @POST("chat/forward/") suspend fun forward(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<ForwardResp>

    @POST("chat/group/") suspend fun createGroup(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<ConvResp>

    @POST("chat/group/update/") suspend fun groupUpdate(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<ConvResp>

    @POST("chat/group/leave/") suspend fun groupLeave(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<OkResp>

    @POST("chat/group/remove/") suspend fun groupRemove(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<ConvResp>

    @GET("chat/fav/list/") suspend fun favList(
        @Query("kind") kind: String?,
        @Query("before") before: Int?,
    ): Response<FavListResp>

    @POST("chat/fav/add/") suspend fun favAdd(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<FavResp>

    @POST("chat/fav/remove/") suspend fun favRemove(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<OkResp>

    /** 日历。 */
    @GET("calendar/events/") suspend fun calEvents(
        @Query("start") start: Long,
        @Query("end") end: Long,
    ): Response<CalEventsResp>

    @GET("calendar/events/{id}/") suspend fun calEvent(@Path("id") id: Int): Response<CalEventResp>

    @GET("calendar/users/") suspend fun calUsers(): Response<CalUsersResp>

    @POST("calendar/events/add/") suspend fun calAdd(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<CalEventResp>

    /**
     * The event id goes into the path, while the changed fields travel in the map body.
     */
    @POST("calendar/events/{id}/update/") suspend fun calUpdate(
        @Path("id") id: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<CalEventResp>

    /**
     * Deletion sends no body; only the path id picks the event.
     */
    @POST("calendar/events/{id}/delete/") suspend fun calDelete(@Path("id") id: Int): Response<CalOkResp>

    /** 扫码网页端：扫描 + 确认。 */
    @POST("desktop/qr/scan/") suspend fun qrScan(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<QrScanResp>

    @POST("desktop/qr/confirm/") suspend fun qrConfirm(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<QrConfirmResp>

    /**
     * Text fields are wrapped as RequestBody parts. The file part has no name here, so the
     * MultipartBody.Part passed in must carry its own form name. Retrofit skips null kind or
     * duration parts and does not send them.
     */
    @Multipart
    @POST("chat/upload/")
    suspend fun upload(
        @Part("conv") conv: RequestBody,
        @Part("cid") cid: RequestBody,
        @Part file: MultipartBody.Part,
        @Part("kind") kind: RequestBody? = null,
        @Part("duration") duration: RequestBody? = null,
    ): Response<MsgResp>
}
