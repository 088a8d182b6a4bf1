/*
 * Wraps the backend's sci-ai-hub HTTP endpoints and turns each response into a SahResult. Every
 * public method builds a relative path and passes it to the private call function. call reloads
 * the token from the data store, sends a blocking OkHttp request on the IO dispatcher, parses the
 * JSON body and maps it to Ok or Err. Public callers then pull their payload out of the parsed
 * object. The journal list is cached in a state flow that loadJournals reads and fills.
 */
package cn.belmedex.mtclab.sciaihub

import android.net.Uri
import cn.belmedex.mtclab.auth.SessionGuard
import cn.belmedex.mtclab.data.repository.DataStoreRepository
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import cn.belmedex.mtclab.util.ServerAddress

/**
 * SCI-AI-Hub 仓库 —— 接后端 /api/v1/sci-ai-hub/。
 *
 * OkHttp 直调 + Token 鉴权。失败统一返 [SahResult.Err]；网络异常不会传播出去。
 */
@Singleton
class SahRepository @Inject constructor(
    private val dataStore: DataStoreRepository,
) {
    /**
     * Paths passed to call have no leading slash, because this base already ends with one.
     */
    private val base = "${ServerAddress.api}sci-ai-hub/"
    private val gson = Gson()

    /**
     * call writes this before each request, and the interceptor reads it on the OkHttp thread; the
     * field is volatile so that thread sees the latest write.
     */
    @Volatile private var token: String? = null

    private val http = OkHttpClient.Builder()
        .addNetworkInterceptor(SessionGuard.interceptor)
        .addInterceptor { chain ->
            val req = chain.request().newBuilder()
            // When no token is stored, the request goes out without any Authorization header.
            token?.let { req.header("Authorization", "Token $it") }
            chain.proceed(req.build())
        }
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(150, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /** 期刊缓存。 */
    val journals: MutableStateFlow<List<SahJournal>?> = MutableStateFlow(null)

    /**
     * 统一入口：
     *  - 成功 + ok（或无 ok 字段）→ Ok
     *  - 成功但 ok:false → Err；reason 为 already_done 时按 Ok 处理
     *  - 401 → Err（提示重新登录）
     *  - 其他非成功 → Err
     *  - 网络异常 → Err，绝不抛出
     */
    private suspend fun call(method: String, path: String): SahResult<JsonObject> =
        withContext(Dispatchers.IO) {
            try {
                // The token is read again on every call, so a new login takes effect on the next
                // request without rebuilding the client.
                token = dataStore.token.first()
                // OkHttp rejects a POST with no body and a GET with one, so POST gets an empty
                // JSON object and everything else gets null.
                val body = if (method == "POST") "{}".toRequestBody("application/json".toMediaType()) else null
                http.newCall(Request.Builder().url(base + path).method(method, body).build())
                    .execute().use { resp ->
                        val raw = resp.body?.string()
                        // An empty body, invalid JSON or a non-object value all give null here.
                        // Even a 2xx response then falls through to the generic "HTTP 200" error.
                        val obj = runCatching { JsonParser().parse(raw ?: "").asJsonObject }.getOrNull()
                        // A "message" field takes priority over "error"; a JSON null in either
                        // counts as absent.
                        val msg = obj?.get("message")?.takeIf { !it.isJsonNull }?.asString
                            ?: obj?.get("error")?.takeIf { !it.isJsonNull }?.asString
                        when {
                            obj != null && resp.isSuccessful -> {
                                // A missing ok field counts as success.
                                val ok = obj.get("ok")?.asBoolean ?: true
                                if (ok) SahResult.Ok(obj)
                                // ok:false 但 reason=="already_done" 视为「已是目标状态」→ Ok
                                else if (obj.get("reason")?.asString == "already_done") {
                                    SahResult.Ok(obj)
                                } else {
                                    SahResult.Err(msg ?: "操作失败", resp.code)
                                }
                            }
                            // A 401 never passes isSuccessful, so it always gets this fixed text,
                            // whatever the server's message says.
                            resp.code == 401 -> SahResult.Err("登录已失效，请重新登录", 401)
                            else -> SahResult.Err(msg ?: "请求失败（HTTP ${resp.code}）", resp.code)
                        }
                    }
            } catch (e: Exception) {
                // Errors caught here carry no HTTP status code.
                SahResult.Err(
                    if (e is SocketTimeoutException) "网络超时，请重试"
                    else "网络错误：${e.message ?: ""}",
                )
            }
        }

    /** 拉期刊清单（缓存复用；force 强刷）。 */
    suspend fun loadJournals(force: Boolean = false): SahResult<List<SahJournal>> {
        // Any non-null cached list, even an empty one, is returned without a request unless force
        // is true.
        if (!force) journals.value?.let { return SahResult.Ok(it) }
        return when (val r = call("GET", "journals/")) {
            is SahResult.Ok -> {
                val list = gson.fromJson<List<SahJournal>>(
                    r.data.get("journals"), object : TypeToken<List<SahJournal>>() {}.type
                )
                // The cache is updated only after a successful fetch, so an Err leaves the
                // previous list in place.
                journals.value = list
                SahResult.Ok(list)
            }
            is SahResult.Err -> r
        }
    }

    /** 论文列表。journal=null = 全部期刊。 */
    suspend fun articles(
        journal: Int?, q: String, aiOnly: Boolean, page: Int,
    ): SahResult<SahPage> {
        // For example, journal=3, q=" cell ", aiOnly=true and page=2 give
        // "journal=3&q=cell&ai=done&page=2".
        val qs = buildList {
            if (journal != null) add("journal=$journal")
            // A blank query is left out. Otherwise it is trimmed and URI-encoded, so spaces become
            // %20.
            if (!q.isBlank()) add("q=" + Uri.encode(q.trim()))
            if (aiOnly) add("ai=done")
            add("page=$page")
        }.joinToString("&")
        return when (val r = call("GET", "articles/?$qs")) {
            is SahResult.Ok -> runCatching {
                // The whole response object is mapped onto SahPage. A mapping exception becomes an
                // Err with no status code.
                SahResult.Ok(gson.fromJson(r.data, SahPage::class.java))
            }.getOrElse { SahResult.Err("数据解析失败") }
            is SahResult.Err -> r
        }
    }

    /** 单篇全量。 */
    suspend fun article(id: Int): SahResult<SahArticle> {
        return when (val r = call("GET", "article/$id/")) {
            is SahResult.Ok -> runCatching {
                // The article is nested under the "article" key.
                SahResult.Ok(gson.fromJson(r.data.get("article"), SahArticle::class.java))
            }.getOrElse { SahResult.Err("数据解析失败") }
            is SahResult.Err -> r
        }
    }

    /** 单篇重新生成。返回后端回的新 AI 审阅全文。 */
    suspend fun regenerate(id: Int): SahResult<String> {
        // A missing or JSON-null ai_review gives an empty string, not an error.
        return when (val r = call("POST", "article/$id/regenerate/")) {
            is SahResult.Ok -> SahResult.Ok(r.data.get("ai_review")?.takeIf { !it.isJsonNull }?.asString ?: "")
            is SahResult.Err -> r
        }
    }

    /** 内部触发：刷新单期刊。 */
    suspend fun refreshJournal(id: Int): SahResult<String> {
        // The server's message is used when present; otherwise a fixed completion text is
        // returned.
        return when (val r = call("POST", "journal/$id/refresh/")) {
            is SahResult.Ok -> SahResult.Ok(r.data.get("message")?.takeIf { !it.isJsonNull }?.asString ?: "刷新完成")
            is SahResult.Err -> r
        }
    }

    /** 内部触发：全量刷新。 */
    suspend fun refreshAll(): SahResult<String> {
        // Success here only means the server accepted the request; the fallback text says syncing
        // has started in the background.
        return when (val r = call("POST", "refresh/")) {
            is SahResult.Ok -> SahResult.Ok(r.data.get("message")?.takeIf { !it.isJsonNull }?.asString ?: "已开始后台同步")
            is SahResult.Err -> r
        }
    }
}
