/*
 * Maps each request of the view models onto one ApiService endpoint and hands the outcome back as
 * a Resource, holding no state besides the injected service. Nearly every method is a one-line
 * delegation through apiCall. The like and unread-count methods further reduce a map answer to one
 * Int, falling back to 0. The two chat methods go through the private aiCall instead, because
 * their answers use another envelope. Event maps pass through nonNull() before sending, as
 * updateProfile does in AuthRepository. Results are not kept between calls, so callers own paging
 * and refreshing.
 */
package cn.belmedex.mtclab.data.repository

import cn.belmedex.mtclab.data.api.AiChatData
import cn.belmedex.mtclab.data.api.AiChatResponse
import cn.belmedex.mtclab.data.api.ApiService
import cn.belmedex.mtclab.data.api.AttendanceRecord
import cn.belmedex.mtclab.data.api.Notice
import cn.belmedex.mtclab.data.api.OssUploadResponse
import cn.belmedex.mtclab.data.model.Article
import cn.belmedex.mtclab.data.model.ArticleColumn
import cn.belmedex.mtclab.data.model.CalendarEvent
import cn.belmedex.mtclab.data.model.CalendarEventSimple
import cn.belmedex.mtclab.data.model.DashboardStats
import cn.belmedex.mtclab.data.model.Essay
import cn.belmedex.mtclab.data.model.Experiment
import cn.belmedex.mtclab.data.model.ExperimentTheme
import cn.belmedex.mtclab.data.model.Paper
import cn.belmedex.mtclab.data.model.PaperInfo
import cn.belmedex.mtclab.data.model.RecentActivity
import cn.belmedex.mtclab.data.model.ReplyRequest
import cn.belmedex.mtclab.data.model.Task
import cn.belmedex.mtclab.data.model.TeamStudent
import cn.belmedex.mtclab.data.model.UserBasic
import cn.belmedex.mtclab.util.Resource
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.cancellation.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

/**
 * Every ApiService call the view models make, each answered as a [Resource] (see [apiCall]).
 * Lists are fetched 20 to a page, as the view models page them.
 */
@Singleton
class MainRepository @Inject constructor(
    private val apiService: ApiService
) {
    // ---- dashboard / notices ----
    suspend fun getDashboardStats(): Resource<DashboardStats> = apiCall { apiService.getDashboardStats() }

    /**
     * Paged by limit and offset rather than by page number, both passed through unchanged; the
     * defaults ask for the first 10 entries from the start.
     */
    suspend fun getRecentActivities(limit: Int = 10, offset: Int = 0): Resource<List<RecentActivity>> =
        apiCall { apiService.getRecentActivities(limit, offset) }

    /**
     * Page numbers start at 1, the default; each call asks for one page only.
     */
    suspend fun getNotices(page: Int = 1): Resource<List<Notice>> = apiCall { apiService.getNotices(page) }

    /** The unread count (the answer's `unread_count`, else its first value). */
    suspend fun getUnreadNoticeCount(): Resource<Int> =
        when (val r = apiCall { apiService.getUnreadNoticeCount() }) {
            is Resource.Success -> Resource.Success(r.data?.let { it["unread_count"] ?: it.values.firstOrNull() } ?: 0)
            is Resource.Error -> Resource.Error(r.message ?: "加载失败")
            is Resource.Loading -> Resource.Loading()
        }

    /**
     * Mark-read, mark-unread, mark-all and delete return the server's string map as is; the map is
     * not inspected here.
     */
    suspend fun markNoticeRead(id: Int): Resource<Map<String, String>> = apiCall { apiService.markNoticeRead(id) }

    suspend fun markNoticeUnread(id: Int): Resource<Map<String, String>> = apiCall { apiService.markNoticeUnread(id) }

    suspend fun markAllNoticesRead(): Resource<Map<String, String>> = apiCall { apiService.markAllNoticesRead() }

    suspend fun deleteNotice(id: Int): Resource<Map<String, String>> = apiCall { apiService.deleteNotice(id) }

    // ---- articles and AI ----
    suspend fun getArticles(page: Int = 1, keyword: String? = null, columnId: Int? = null): Resource<List<Article>> =
        apiCall { apiService.getArticles(page = page, search = keyword, column = columnId) }

    suspend fun getArticle(id: Int): Resource<Article> = apiCall { apiService.getArticle(id) }

    suspend fun getArticleColumns(): Resource<List<ArticleColumn>> = apiCall { apiService.getArticleColumns() }

    /** The new like count (the answer's `likes`, else its first value). */
    suspend fun likeArticle(id: Int): Resource<Int> =
        when (val r = apiCall { apiService.likeArticle(id) }) {
            is Resource.Success -> Resource.Success(r.data?.let { it["likes"] ?: it.values.firstOrNull() } ?: 0)
            is Resource.Error -> Resource.Error(r.message ?: "操作失败")
            is Resource.Loading -> Resource.Loading()
        }

    /**
     * Sends a partial update carrying only the body field, so no other article field is sent; the
     * answer is the article as the server returns it.
     */
    suspend fun updateArticleBody(id: Int, body: String): Resource<Article> =
        apiCall { apiService.patchArticle(id, mapOf("body" to body)) }

    /**
     * Message and earlier turns go in one map under message and history; history is a flat list of
     * strings, kept in the order the caller gives.
     */
    suspend fun aiChat(message: String, history: List<String>): Resource<AiChatData> =
        aiCall { apiService.aiChat(mapOf("message" to message, "history" to history)) }

    /**
     * Same request shape as aiChat, sent to the literature endpoint, and read by the same aiCall.
     */
    suspend fun literatureChat(message: String, history: List<String>): Resource<AiChatData> =
        aiCall { apiService.literatureChat(mapOf("message" to message, "history" to history)) }

    /** The two AI calls answer `{success, data, error}` rather than the ApiResponse envelope. */
    private suspend fun aiCall(block: suspend () -> Response<AiChatResponse>): Resource<AiChatData> = try {
        // The Response is kept whole rather than unwrapped, so the HTTP status, the parsed body
        // and the error body can each be checked.
        val resp = block()
        val body = resp.body()
        val data = body?.data
        // Success needs all four: a 2xx status, a parsed body, its success flag set and non-null
        // data. For example, a 200 answer with success false falls to the error branch, which uses
        // the body's error message when there is one.
        if (resp.isSuccessful && body != null && body.success && data != null) Resource.Success(data)
        else Resource.Error(body?.error?.message ?: errorBodyMessage(resp.code(), resp.errorBody()?.string()))
    } catch (e: CancellationException) {
        // Cancellation is rethrown so a cancelled coroutine stops instead of becoming an Error;
        // the general catch below would otherwise swallow it.
        throw e
    } catch (e: Exception) {
        // Any other failure, such as a dropped connection or a body Gson cannot parse, becomes one
        // fixed network-error message, and its cause is dropped.
        Resource.Error("网络错误，请检查网络后重试")
    }

    // ---- tasks ----
    suspend fun getTasks(page: Int = 1, state: Int? = null): Resource<List<Task>> =
        apiCall { apiService.getTasks(page = page, state = state) }

    suspend fun getPendingTasks(page: Int = 1): Resource<List<Task>> = apiCall { apiService.getPendingTasks(page) }

    suspend fun getTask(id: Int): Resource<Task> = apiCall { apiService.getTask(id) }

    /**
     * The task map is sent as given and its values are non-null by type, unlike the event maps
     * below, which go through nonNull().
     */
    suspend fun updateTask(id: Int, task: Map<String, Any>): Resource<Task> = apiCall { apiService.updateTask(id, task) }

    /**
     * Completion sends the result text as the single result field and answers the updated task.
     */
    suspend fun completeTask(id: Int, result: String): Resource<Task> =
        apiCall { apiService.completeTask(id, mapOf("result" to result)) }

    suspend fun deleteTask(id: Int): Resource<Map<String, String>> = apiCall { apiService.deleteTask(id) }

    // ---- team ----
    suspend fun getEssays(page: Int = 1): Resource<List<Essay>> = apiCall { apiService.getEssays(page) }

    suspend fun getTeamStudents(page: Int = 1): Resource<List<TeamStudent>> = apiCall { apiService.getTeamStudents(page) }

    suspend fun getTeamStudent(id: Int): Resource<TeamStudent> = apiCall { apiService.getTeamStudent(id) }

    suspend fun getUsers(): Resource<List<UserBasic>> = apiCall { apiService.getUsers() }

    // ---- attendance ----
    suspend fun getMyAttendance(page: Int = 1): Resource<List<AttendanceRecord>> = apiCall { apiService.getMyAttendance(page) }

    /**
     * Answers one record for the current week, not a list.
     */
    suspend fun getCurrentWeekAttendance(): Resource<AttendanceRecord> = apiCall { apiService.getCurrentWeekAttendance() }

    // ---- calendar (legacy) ----
    suspend fun getCalendarEvents(start: String, end: String): Resource<List<CalendarEventSimple>> =
        apiCall { apiService.getCalendarEvents(start, end) }

    suspend fun getEvent(id: Int): Resource<CalendarEvent> = apiCall { apiService.getEvent(id) }

    /**
     * Event fields may be null here; nonNull() runs on the map before it is sent, as in
     * updateEvent.
     */
    suspend fun createEvent(event: Map<String, Any?>): Resource<CalendarEvent> =
        apiCall { apiService.createEvent(event.nonNull()) }

    suspend fun updateEvent(id: Int, event: Map<String, Any?>): Resource<CalendarEvent> =
        apiCall { apiService.updateEvent(id, event.nonNull()) }

    suspend fun deleteEvent(id: Int): Resource<Map<String, String>> = apiCall { apiService.deleteEvent(id) }

    /**
     * Completing needs only the id and answers the event as the server now holds it.
     */
    suspend fun completeEvent(id: Int): Resource<CalendarEvent> = apiCall { apiService.completeEvent(id) }

    // ---- experiments ----
    suspend fun getExperimentThemes(): Resource<List<ExperimentTheme>> = apiCall { apiService.getExperimentThemes() }

    /**
     * themeId goes out as the theme parameter; null is handed to ApiService as is.
     */
    suspend fun getExperiments(page: Int = 1, themeId: Int? = null): Resource<List<Experiment>> =
        apiCall { apiService.getExperiments(page = page, theme = themeId) }

    suspend fun getMyExperiments(page: Int = 1): Resource<List<Experiment>> = apiCall { apiService.getMyExperiments(page) }

    suspend fun getExperiment(id: Int): Resource<Experiment> = apiCall { apiService.getExperiment(id) }

    suspend fun updateExperiment(id: Int, data: Map<String, Any>): Resource<Experiment> =
        apiCall { apiService.updateExperiment(id, data) }

    /**
     * The reply is addressed by the comment id alone; the answer stays an untyped map.
     */
    suspend fun createExperimentCommentReply(commentId: Int, content: String): Resource<Map<String, Any>> =
        apiCall { apiService.createExperimentCommentReply(ReplyRequest(commentId, content)) }

    // ---- papers ----
    suspend fun getPapers(
        page: Int = 1,
        search: String? = null,
        authorId: Int? = null,
        journal: String? = null
    ): Resource<List<Paper>> =
        apiCall { apiService.getPapers(page = page, search = search, author = authorId, journal = journal) }

    suspend fun getPaper(id: Int): Resource<Paper> = apiCall { apiService.getPaper(id) }

    suspend fun createPaper(paper: Map<String, Any>): Resource<Paper> = apiCall { apiService.createPaper(paper) }

    /**
     * Same shape as createPaper, with the whole paper map sent for the given id.
     */
    suspend fun updatePaper(id: Int, paper: Map<String, Any>): Resource<Paper> = apiCall { apiService.updatePaper(id, paper) }

    suspend fun deletePaper(id: Int): Resource<Map<String, String>> = apiCall { apiService.deletePaper(id) }

    /** Looks a paper up by a DOI or a title, whichever the user typed. */
    suspend fun fetchPaperInfo(query: String): Resource<PaperInfo> =
        apiCall { apiService.fetchPaperInfo(mapOf("query" to query)) }

    // ---- OSS ----
    suspend fun uploadToOss(file: MultipartBody.Part, folder: String): Resource<OssUploadResponse> =
        apiCall { apiService.uploadToOss(file, folder.toRequestBody("text/plain".toMediaType())) }
}
