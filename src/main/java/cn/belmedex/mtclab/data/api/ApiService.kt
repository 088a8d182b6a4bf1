package cn.belmedex.mtclab.data.api

import cn.belmedex.mtclab.data.model.ApiResponse
import cn.belmedex.mtclab.data.model.Article
import cn.belmedex.mtclab.data.model.ArticleColumn
import cn.belmedex.mtclab.data.model.CalendarEvent
import cn.belmedex.mtclab.data.model.CalendarEventSimple
import cn.belmedex.mtclab.data.model.Comment
import cn.belmedex.mtclab.data.model.DashboardStats
import cn.belmedex.mtclab.data.model.Essay
import cn.belmedex.mtclab.data.model.Experiment
import cn.belmedex.mtclab.data.model.ExperimentComment
import cn.belmedex.mtclab.data.model.ExperimentOrder
import cn.belmedex.mtclab.data.model.ExperimentTheme
import cn.belmedex.mtclab.data.model.Group
import cn.belmedex.mtclab.data.model.LoginRequest
import cn.belmedex.mtclab.data.model.LoginResponse
import cn.belmedex.mtclab.data.model.OtpVerifyRequest
import cn.belmedex.mtclab.data.model.Paper
import cn.belmedex.mtclab.data.model.PaperInfo
import cn.belmedex.mtclab.data.model.PhoneCaptcha
import cn.belmedex.mtclab.data.model.PhoneResult
import cn.belmedex.mtclab.data.model.PhoneStatus
import cn.belmedex.mtclab.data.model.RecentActivity
import cn.belmedex.mtclab.data.model.ReplyRequest
import cn.belmedex.mtclab.data.model.ResendOtpRequest
import cn.belmedex.mtclab.data.model.Student
import cn.belmedex.mtclab.data.model.Task
import cn.belmedex.mtclab.data.model.TaskRecord
import cn.belmedex.mtclab.data.model.TeamStudent
import cn.belmedex.mtclab.data.model.User
import cn.belmedex.mtclab.data.model.UserBasic

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/** `@JvmSuppressWildcards`: Retrofit rejects the `Map<String, ? extends Object>` bodies Kotlin would emit for `Map<String, Any>`. */
@JvmSuppressWildcards
interface ApiService {

    // 认证相关
    @POST("auth/login/")
    suspend fun login(@Body request: LoginRequest): Response<ApiResponse<LoginResponse>>

    @POST("auth/verify-otp/")
    suspend fun verifyOtp(@Body request: OtpVerifyRequest): Response<ApiResponse<LoginResponse>>

    @POST("auth/resend-otp/")
    suspend fun resendOtp(@Body request: ResendOtpRequest): Response<ApiResponse<Map<String, String>>>

    @GET("auth/profile/")
    suspend fun getProfile(): Response<ApiResponse<User>>

    /**
     * The keys in this untyped map go out as given, with no compile-time check of field names or
     * value types.
     */
    @PUT("auth/profile/update/")
    suspend fun updateProfile(@Body profile: Map<String, Any>): Response<ApiResponse<User>>

    /**
     * No body is sent, so the session that ends is whichever one the HTTP client attaches.
     */
    @POST("auth/logout/")
    suspend fun logout(): Response<ApiResponse<Map<String, String>>>

    /**
     * Values are typed Any, so each field must be cast by the caller after reading.
     */
    @GET("auth/check-session/")
    suspend fun checkSession(): Response<ApiResponse<Map<String, Any>>>

    @GET("auth/users/")
    suspend fun getUsers(): Response<ApiResponse<List<UserBasic>>>

    // 通知相关
    @GET("notices/")
    suspend fun getNotices(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20,
        @Query("unread_only") unreadOnly: Boolean = false
    ): Response<ApiResponse<List<Notice>>>

    @POST("notices/mark_all_read/")
    suspend fun markAllNoticesRead(): Response<ApiResponse<Map<String, String>>>

    /**
     * The count arrives as an Int inside a map, so callers read it by key.
     */
    @GET("notices/unread_count/")
    suspend fun getUnreadNoticeCount(): Response<ApiResponse<Map<String, Int>>>

    @POST("notices/{id}/mark_read/")
    suspend fun markNoticeRead(@Path("id") id: Int): Response<ApiResponse<Map<String, String>>>

    @POST("notices/{id}/mark_unread/")
    suspend fun markNoticeUnread(@Path("id") id: Int): Response<ApiResponse<Map<String, String>>>

    @GET("notices/{id}/")
    suspend fun getNotice(@Path("id") id: Int): Response<ApiResponse<Notice>>

    /**
     * Deletion goes through a POST-style action path with the DELETE verb, not DELETE on
     * notices/{id}/.
     */
    @DELETE("notices/{id}/delete_notice/")
    suspend fun deleteNotice(@Path("id") id: Int): Response<ApiResponse<Map<String, String>>>

    // 仪表板相关
    @GET("dashboard/stats/")
    suspend fun getDashboardStats(): Response<ApiResponse<DashboardStats>>

    /**
     * Paging here uses limit/offset, not page/page_size. For example, limit=10 with offset=20
     * skips the first 20 activities and asks for the next 10.
     */
    @GET("dashboard/activities/")
    suspend fun getRecentActivities(
        @Query("limit") limit: Int = 10,
        @Query("offset") offset: Int = 0
    ): Response<ApiResponse<List<RecentActivity>>>

    // 文献相关
    @GET("articles/")
    suspend fun getArticles(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20,
        @Query("search") search: String? = null,
        @Query("column") column: Int? = null,
        @Query("ordering") ordering: String? = "-created"
    ): Response<ApiResponse<List<Article>>>

    @GET("articles/{id}/")
    suspend fun getArticle(@Path("id") id: Int): Response<ApiResponse<Article>>

    @GET("article-columns/")
    suspend fun getArticleColumns(): Response<ApiResponse<List<ArticleColumn>>>

    /**
     * Under the usual page numbering, page=3 with pageSize=20 asks for items 41–60.
     */
    @GET("articles/unread/")
    suspend fun getUnreadArticles(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20
    ): Response<ApiResponse<List<Article>>>

    /**
     * root_only=true is sent unless the caller passes false, so the filter is always present in
     * the query.
     */
    @GET("comments/")
    suspend fun getComments(
        @Query("article") articleId: Int,
        @Query("root_only") rootOnly: Boolean = true
    ): Response<ApiResponse<List<Comment>>>

    @POST("comments/")
    suspend fun createComment(@Body comment: Map<String, Any>): Response<ApiResponse<Comment>>

    /**
     * Like counts come back as Int values keyed by name, not as an updated Article.
     */
    @POST("articles/{id}/like/")
    suspend fun likeArticle(@Path("id") id: Int): Response<ApiResponse<Map<String, Int>>>

    @POST("articles/")
    suspend fun createArticle(@Body article: Map<String, Any>): Response<ApiResponse<Article>>

    @PUT("articles/{id}/")
    suspend fun updateArticle(
        @Path("id") id: Int,
        @Body article: Map<String, Any>
    ): Response<ApiResponse<Article>>

    /**
     * This is a PATCH, unlike the PUT in updateArticle, so by HTTP semantics only the keys present
     * in data are meant to change.
     */
    @PATCH("articles/{id}/")
    suspend fun patchArticle(
        @Path("id") id: Int,
        @Body data: Map<String, Any>
    ): Response<ApiResponse<Article>>

    @DELETE("articles/{id}/")
    suspend fun deleteArticle(@Path("id") id: Int): Response<ApiResponse<Map<String, String>>>

    @POST("articles/{id}/mark_read/")
    suspend fun markArticleRead(@Path("id") id: Int): Response<ApiResponse<Map<String, String>>>

    /**
     * The result type is AiChatResponse itself, not wrapped in ApiResponse like every other call
     * here, so it has to be read without the usual envelope.
     */
    @POST("articles/ai-chat/")
    suspend fun aiChat(@Body request: Map<String, Any>): Response<AiChatResponse>

    /**
     * Like aiChat, this is not wrapped in ApiResponse.
     */
    @POST("articles/literature-chat/")
    suspend fun literatureChat(@Body request: Map<String, Any>): Response<AiChatResponse>

    @DELETE("comments/{id}/")
    suspend fun deleteComment(@Path("id") id: Int): Response<ApiResponse<Map<String, String>>>

    // 任务相关
    @GET("tasks/")
    suspend fun getTasks(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20,
        @Query("state") state: Int? = null,
        @Query("ordering") ordering: String? = "-created"
    ): Response<ApiResponse<List<Task>>>

    @GET("tasks/{id}/")
    suspend fun getTask(@Path("id") id: Int): Response<ApiResponse<Task>>

    @POST("tasks/")
    suspend fun createTask(@Body task: Map<String, Any>): Response<ApiResponse<Task>>

    @PUT("tasks/{id}/")
    suspend fun updateTask(
        @Path("id") id: Int,
        @Body task: Map<String, Any>
    ): Response<ApiResponse<Task>>

    @DELETE("tasks/{id}/")
    suspend fun deleteTask(@Path("id") id: Int): Response<ApiResponse<Map<String, String>>>

    /**
     * The body values must all be strings. The task-record completion in completeTaskRecord sends
     * no body at all.
     */
    @POST("tasks/{id}/complete/")
    suspend fun completeTask(
        @Path("id") id: Int,
        @Body result: Map<String, String>
    ): Response<ApiResponse<Task>>

    @GET("tasks/pending/")
    suspend fun getPendingTasks(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20
    ): Response<ApiResponse<List<Task>>>

    @GET("tasks/overdue/")
    suspend fun getOverdueTasks(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20
    ): Response<ApiResponse<List<Task>>>

    /**
     * Passing null omits is_completed and leaves the list unfiltered. Passing false sends
     * is_completed=false, which is a different request.
     */
    @GET("task-records/")
    suspend fun getTaskRecords(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20,
        @Query("is_completed") isCompleted: Boolean? = null
    ): Response<ApiResponse<List<TaskRecord>>>

    @GET("task-records/my_records/")
    suspend fun getMyTaskRecords(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20
    ): Response<ApiResponse<List<TaskRecord>>>

    /**
     * Only the id in the path is sent; there is no request body.
     */
    @POST("task-records/{id}/complete/")
    suspend fun completeTaskRecord(@Path("id") id: Int): Response<ApiResponse<TaskRecord>>

    // 文件上传
    @Multipart
    @POST("upload/oss/")
    suspend fun uploadToOss(
        @Part file: MultipartBody.Part,
        @Part("folder") folder: RequestBody
    ): Response<ApiResponse<OssUploadResponse>>

    // 群组相关
    @GET("groups/")
    suspend fun getGroups(): Response<ApiResponse<List<Group>>>

    // 学生相关
    @GET("students/")
    suspend fun getStudents(
        @Query("group") group: Int? = null
    ): Response<ApiResponse<List<Student>>>

    // 团队成员相关
    @GET("team-students/")
    suspend fun getTeamStudents(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20
    ): Response<ApiResponse<List<TeamStudent>>>

    @GET("team-students/{id}/")
    suspend fun getTeamStudent(@Path("id") id: Int): Response<ApiResponse<TeamStudent>>

    // Essay 相关
    @GET("essays/")
    suspend fun getEssays(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20,
        @Query("search") search: String? = null
    ): Response<ApiResponse<List<Essay>>>

    // 考勤签到相关
    @GET("attendance/my_records/")
    suspend fun getMyAttendance(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20
    ): Response<ApiResponse<List<AttendanceRecord>>>

    /**
     * This returns a single AttendanceRecord, not a list like getMyAttendance.
     */
    @GET("attendance/current_week/")
    suspend fun getCurrentWeekAttendance(): Response<ApiResponse<AttendanceRecord>>

    /**
     * This also returns a single AttendanceRecord.
     */
    @GET("attendance/last_week/")
    suspend fun getLastWeekAttendance(): Response<ApiResponse<AttendanceRecord>>

    // 日历事件相关
    @GET("events/calendar/")
    suspend fun getCalendarEvents(
        @Query("start") start: String,
        @Query("end") end: String
    ): Response<ApiResponse<List<CalendarEventSimple>>>

    /**
     * This list is paged, unlike getCalendarEvents, which takes a required start/end range and
     * returns the lighter CalendarEventSimple.
     */
    @GET("events/")
    suspend fun getEvents(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20
    ): Response<ApiResponse<List<CalendarEvent>>>

    @POST("events/")
    suspend fun createEvent(@Body event: Map<String, Any>): Response<ApiResponse<CalendarEvent>>

    @GET("events/{id}/")
    suspend fun getEvent(@Path("id") id: Int): Response<ApiResponse<CalendarEvent>>

    @PUT("events/{id}/")
    suspend fun updateEvent(
        @Path("id") id: Int,
        @Body event: Map<String, Any>
    ): Response<ApiResponse<CalendarEvent>>

    @DELETE("events/{id}/")
    suspend fun deleteEvent(@Path("id") id: Int): Response<ApiResponse<Map<String, String>>>

    @POST("events/{id}/complete/")
    suspend fun completeEvent(@Path("id") id: Int): Response<ApiResponse<CalendarEvent>>

    /**
     * This takes no paging or range parameters; the set returned depends only on the path.
     */
    @GET("events/upcoming/")
    suspend fun getUpcomingEvents(): Response<ApiResponse<List<CalendarEvent>>>

    /**
     * Like getUpcomingEvents, this sends no parameters.
     */
    @GET("events/today/")
    suspend fun getTodayEvents(): Response<ApiResponse<List<CalendarEvent>>>

    // ==================== 实验管理模块 API ====================

    // 实验主题管理
    @GET("experiment-themes/")
    suspend fun getExperimentThemes(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20,
        @Query("is_active") isActive: Boolean? = null,
        @Query("status") status: String? = null
    ): Response<ApiResponse<List<ExperimentTheme>>>

    @POST("experiment-themes/")
    suspend fun createExperimentTheme(@Body theme: Map<String, Any>): Response<ApiResponse<ExperimentTheme>>

    @GET("experiment-themes/{id}/")
    suspend fun getExperimentTheme(@Path("id") id: Int): Response<ApiResponse<ExperimentTheme>>

    // 实验管理
    @GET("experiments/")
    suspend fun getExperiments(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20,
        @Query("theme") theme: Int? = null,
        @Query("author") author: Int? = null,
        @Query("ordering") ordering: String? = "-created"
    ): Response<ApiResponse<List<Experiment>>>

    @POST("experiments/")
    suspend fun createExperiment(@Body experiment: Map<String, Any>): Response<ApiResponse<Experiment>>

    @GET("experiments/{id}/")
    suspend fun getExperiment(@Path("id") id: Int): Response<ApiResponse<Experiment>>

    @PUT("experiments/{id}/")
    suspend fun updateExperiment(
        @Path("id") id: Int,
        @Body data: Map<String, Any>
    ): Response<ApiResponse<Experiment>>

    @GET("experiments/my_experiments/")
    suspend fun getMyExperiments(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20
    ): Response<ApiResponse<List<Experiment>>>

    // 实验工单管理
    @GET("experiment-orders/")
    suspend fun getExperimentOrders(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20,
        @Query("order_type") orderType: String? = null
    ): Response<ApiResponse<List<ExperimentOrder>>>

    @POST("experiment-orders/")
    suspend fun createExperimentOrder(@Body order: Map<String, Any>): Response<ApiResponse<ExperimentOrder>>

    @GET("experiment-orders/{id}/")
    suspend fun getExperimentOrder(@Path("id") id: Int): Response<ApiResponse<ExperimentOrder>>

    // 实验评论管理
    @GET("experiments/{id}/comments/")
    suspend fun getExperimentComments(@Path("id") id: Int): Response<ApiResponse<List<ExperimentComment>>>

    /**
     * The id in the path is the experiment's id; the map carries the comment fields.
     */
    @POST("experiments/{id}/comments/")
    suspend fun createExperimentComment(
        @Path("id") id: Int,
        @Body comment: Map<String, Any>
    ): Response<ApiResponse<ExperimentComment>>

    /**
     * Replies use the typed ReplyRequest and a top-level path, not nested under an experiment id
     * like createExperimentComment.
     */
    @POST("experiment-comment-replies/")
    suspend fun createExperimentCommentReply(@Body reply: ReplyRequest): Response<ApiResponse<Map<String, Any>>>

    // ==================== 手机号绑定相关 API ====================
    @GET("phone/status/")
    suspend fun phoneStatus(): Response<ApiResponse<PhoneStatus>>

    /**
     * This is a POST with no body; the response carries the captcha to show before phoneBindSend.
     */
    @POST("phone/captcha/")
    suspend fun phoneCaptcha(): Response<ApiResponse<PhoneCaptcha>>

    @POST("phone/bind/send/")
    suspend fun phoneBindSend(@Body body: Map<String, String>): Response<ApiResponse<PhoneResult>>

    @POST("phone/bind/verify/")
    suspend fun phoneBindVerify(@Body body: Map<String, String>): Response<ApiResponse<PhoneResult>>

    @POST("phone/unbind/")
    suspend fun phoneUnbind(@Body body: Map<String, String>): Response<ApiResponse<PhoneResult>>

    @POST("phone/login/send/")
    suspend fun phoneLoginSend(@Body body: Map<String, String>): Response<ApiResponse<PhoneResult>>

    @POST("phone/login/verify/")
    suspend fun phoneLoginVerify(@Body body: Map<String, String>): Response<ApiResponse<PhoneResult>>

    @POST("phone/reauth/send/")
    suspend fun phoneReauthSend(@Body body: Map<String, String>): Response<ApiResponse<PhoneResult>>

    @POST("phone/reauth/verify/")
    suspend fun phoneReauthVerify(@Body body: Map<String, String>): Response<ApiResponse<PhoneResult>>

    /**
     * Password reauthentication shares the PhoneResult response type with the code-based reauth
     * calls.
     */
    @POST("phone/reauth/password/")
    suspend fun phoneReauthPassword(@Body body: Map<String, String>): Response<ApiResponse<PhoneResult>>

    // ==================== 论文管理 API ====================

    // 获取论文列表
    @GET("sci-hub/")
    suspend fun getPapers(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20,
        @Query("search") search: String? = null,
        @Query("author") author: Int? = null,
        @Query("journal") journal: String? = null,
        @Query("ordering") ordering: String? = "-created"
    ): Response<ApiResponse<List<Paper>>>

    // 获取论文详情
    @GET("sci-hub/{id}/")
    suspend fun getPaper(@Path("id") id: Int): Response<ApiResponse<Paper>>

    // 创建论文
    @POST("sci-hub/")
    suspend fun createPaper(@Body paper: Map<String, Any>): Response<ApiResponse<Paper>>

    // 更新论文
    @PUT("sci-hub/{id}/")
    suspend fun updatePaper(
        @Path("id") id: Int,
        @Body paper: Map<String, Any>
    ): Response<ApiResponse<Paper>>

    // 删除论文
    @DELETE("sci-hub/{id}/")
    suspend fun deletePaper(@Path("id") id: Int): Response<ApiResponse<Map<String, String>>>

    // 自动获取论文信息
    @POST("sci-hub/fetch-info/")
    suspend fun fetchPaperInfo(@Body body: Map<String, String>): Response<ApiResponse<PaperInfo>>

}
