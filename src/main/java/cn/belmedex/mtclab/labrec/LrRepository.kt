/*
 * Wraps the labrec HTTP API in suspend functions that return LrResult, covering experiments,
 * sub-items, files, shares and comments. Every request goes through raw, which reloads the token
 * and sends it through the client interceptor, then turns the ok/error envelope into Ok or Err.
 * pick then deserializes one named field of that envelope into the requested type. Write calls
 * pass through mod, which bumps the shared version counter only on success, so callers can compare
 * versions to detect changes. Uploads build a multipart body from a content Uri and send it
 * through raw.
 */
package cn.belmedex.mtclab.labrec

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import cn.belmedex.mtclab.auth.SessionGuard
import cn.belmedex.mtclab.data.repository.DataStoreRepository
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import cn.belmedex.mtclab.util.ServerAddress

/**
 * LabRec 数据层：直连 /workstation/api/v1/labrec/ 接口。
 * 服务器返回 {ok:true, ...} 或 {ok:false, error:"..."}。
 * [version] 在每次成功的写操作后自增。
 */
@Singleton
class LrRepository @Inject constructor(
    @ApplicationContext internal val context: Context,
    private val dataStore: DataStoreRepository
) {
    val base = "${ServerAddress.api}labrec/"
    private val gson = Gson()

    /**
     * Only ensureToken assigns this. The interceptor reads it on every request, so while it is
     * null no Authorization header is sent.
     */
    @Volatile var token: String? = null
        private set

    /** 每次成功写操作后自增 */
    @Volatile var version: Long = 0L

    /**
     * The application interceptor below adds the auth header. SessionGuard.interceptor runs at the
     * network level, after that header is set.
     */
    val http: OkHttpClient = OkHttpClient.Builder()
        .addNetworkInterceptor(SessionGuard.interceptor)
        .addInterceptor { chain ->
            val b = chain.request().newBuilder()
            // header() replaces any existing Authorization value rather than adding a second one;
            // the value has the form "Token <token>".
            token?.let { b.header("Authorization", "Token $it") }
            chain.proceed(b.build())
        }
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(600, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private val json = "application/json; charset=utf-8".toMediaType()

    /**
     * Takes the current value of the data store flow on every call, so a token changed in storage
     * is used from the next request on.
     */
    suspend fun ensureToken(): String? {
        token = dataStore.token.first()
        return token
    }

    /** 后端相对路径 -> 完整 URL */
    fun fileUrl(rel: String?): String = if (rel.isNullOrEmpty()) "" else base + rel

    // ── 底层请求：返回整个响应 JSON（含 ok / error），由调用方取字段 ──
    suspend fun raw(
        method: String, path: String, body: Any? = null, rb: RequestBody? = null
    ): LrResult<JsonObject> = withContext(Dispatchers.IO) {
        try {
            ensureToken()
            // An explicit rb wins, otherwise the serialized body is used. A non-GET call with no
            // data sends "{}" because OkHttp requires a body for POST and PATCH, while GET must
            // get null because OkHttp rejects a body on GET.
            val requestBody: RequestBody? = rb ?: body?.let { gson.toJson(it).toRequestBody(json) }
                ?: if (method != "GET") "{}".toRequestBody(json) else null
            // path may already carry a query string, as exps and files build it, so it is appended
            // unchanged after "api/".
            val req = Request.Builder()
                .url(base + "api/" + path)
                .method(method, requestBody)
                .build()
            http.newCall(req).execute().use { resp ->
                val s = resp.body?.string()
                // An empty or non-JSON body gives a null obj instead of throwing, so the HTTP
                // status still decides the message below.
                val obj = runCatching { JsonParser().parse(s ?: "").asJsonObject }.getOrNull()
                // A JSON null error is treated as absent.
                val err = obj?.get("error")?.takeIf { !it.isJsonNull }?.asString
                when {
                    // Success needs a 2xx status, a JSON object and ok not false, and a missing ok
                    // counts as true. For example, 200 with {ok:false,error:"x"} gives Err("x"),
                    // and 500 with an empty body gives the HTTP 500 message. A 401 that carries an
                    // error uses the server text, because the err branch is checked first.
                    resp.isSuccessful && obj != null && (obj.get("ok")?.asBoolean ?: true) -> LrResult.Ok(obj)
                    err != null -> LrResult.Err(err)
                    resp.code == 401 -> LrResult.Err("登录已失效，请重新登录")
                    else -> LrResult.Err("请求失败（HTTP ${resp.code}）")
                }
            }
        } catch (e: Exception) {
            // Any exception, including one from ensureToken, becomes an Err, and timeouts get
            // their own message.
            LrResult.Err(if (e is SocketTimeoutException) "网络超时，请重试" else "网络错误：${e.message ?: ""}")
        }
    }

    // ── 辅助：把响应中指定字段反序列化为目标类型 ──
    private inline fun <reified T> pick(r: LrResult<JsonObject>, key: String): LrResult<T> = when (r) {
        is LrResult.Ok -> try {
            // The reified T inside an anonymous TypeToken keeps generic types such as List<LrExp>
            // for Gson. Parse failures become Err, and an upstream Err passes its message through.
            LrResult.Ok(gson.fromJson(r.data.get(key), object : TypeToken<T>() {}.type))
        } catch (t: Throwable) { LrResult.Err("数据解析失败") }
        is LrResult.Err -> LrResult.Err(r.msg)
    }

    /** 写操作成功后 version 自增；失败原样返回 */
    private fun mod(r: LrResult<JsonObject>): LrResult<JsonObject> {
        // The lock is needed because += on a volatile field is not atomic, and concurrent
        // successful writes on IO threads must each count.
        if (r is LrResult.Ok) synchronized(this) { version += 1L }
        return r
    }

    // ---- 概览 ----
    suspend fun state(): LrResult<LrState> = when (val r = raw("GET", "state/")) {
        is LrResult.Ok -> try {
            // Parses the whole envelope as LrState instead of picking one field.
            LrResult.Ok(gson.fromJson(r.data, LrState::class.java))
        } catch (t: Throwable) { LrResult.Err("数据解析失败") }
        is LrResult.Err -> LrResult.Err(r.msg)
    }

    // ---- 实验 ----
    suspend fun exps(owner: String, q: String): LrResult<List<LrExp>> =
        pick(raw("GET", "exps/?owner=${Uri.encode(owner)}" + (if (q.isBlank()) "" else "&q=${Uri.encode(q)}")), "experiments")

    suspend fun exp(id: Int): LrResult<LrExp> = pick(raw("GET", "exps/$id/"), "experiment")

    /** id == null 新建；否则部分更新 */
    suspend fun saveExp(id: Int?, data: Map<String, Any?>): LrResult<LrExp> =
        pick(mod(if (id == null) raw("POST", "exps/", data) else raw("PATCH", "exps/$id/", data)), "experiment")

    suspend fun deleteExp(id: Int): LrResult<JsonObject> = mod(raw("DELETE", "exps/$id/"))

    // ---- 实验项 CRUD ----
    suspend fun saveSub(expId: Int, id: Int?, data: Map<String, Any?>): LrResult<LrSub> =
        pick(mod(if (id == null) raw("POST", "exps/$expId/subs/", data) else raw("PATCH", "subs/$id/", data)), "sub")

    suspend fun sub(id: Int): LrResult<LrSub> = pick(raw("GET", "subs/$id/"), "sub")

    suspend fun deleteSub(id: Int): LrResult<JsonObject> = mod(raw("DELETE", "subs/$id/"))

    // ---- 文件 ----
    suspend fun files(owner: String, exp: Int?, kind: String, q: String): LrResult<List<LrFile>> {
        val p = buildList {
            // owner and q are URL-encoded but kind is not, and exp is added only when it is
            // non-null. For example, owner="a b", exp=3, kind="" and q="" give
            // "files/?owner=a%20b&exp=3".
            add("owner=${Uri.encode(owner)}"); exp?.let { add("exp=$it") }; if (kind.isNotEmpty()) add("kind=$kind")
            if (q.isNotBlank()) add("q=${Uri.encode(q)}")
        }.joinToString("&")
        return pick(raw("GET", "files/?$p"), "files")
    }

    suspend fun file(id: Int): LrResult<LrFile> = pick(raw("GET", "files/$id/"), "file")

    suspend fun patchFile(id: Int, data: Map<String, Any?>): LrResult<LrFile> =
        pick(mod(raw("PATCH", "files/$id/", data)), "file")

    suspend fun deleteFile(id: Int): LrResult<JsonObject> = mod(raw("DELETE", "files/$id/"))

    // ---- 共享 ----
    suspend fun shared(): LrResult<List<LrSub>> = pick(raw("GET", "shared/"), "subs")

    /**
     * Sends all additions in one POST, then one DELETE per removed user, and stops at the first
     * Err, including a failed POST. version is bumped once if the final result is Ok, and also
     * when both lists are empty, since r starts as Ok.
     */
    suspend fun shares(subId: Int, add: List<Int>, remove: List<Int>): LrResult<JsonObject> {
        var r: LrResult<JsonObject> = LrResult.Ok(JsonObject())
        if (add.isNotEmpty()) r = raw("POST", "subs/$subId/shares/", mapOf("users" to add))
        for (u in remove) {
            if (r is LrResult.Err) break
            r = raw("DELETE", "subs/$subId/shares/", mapOf("user" to u))
        }
        return mod(r)
    }

    // ---- 意见 ----
    suspend fun comments(fileId: Int): LrResult<List<LrComment>> =
        pick(raw("GET", "files/$fileId/comments/"), "comments")

    suspend fun addComment(fileId: Int, body: String, parent: Int?): LrResult<JsonObject> =
        mod(raw("POST", "files/$fileId/comments/", mapOf("body" to body, "parent" to parent)))

    suspend fun deleteComment(id: Int): LrResult<JsonObject> = mod(raw("DELETE", "comments/$id/"))

    // ---- 上传：multipart POST subs/<id>/files/，onProgress 回报进度；成功返回 null，失败返回错误信息 ----
    suspend fun upload(subId: Int, uri: Uri, caption: String, onProgress: (Float) -> Unit): String? =
        withContext(Dispatchers.IO) {
            try {
                ensureToken()
                val cr = context.contentResolver
                // These defaults stay if the query yields no row; a size of -1 marks the length as
                // unknown.
                var name = "photo.jpg"; var size = -1L
                cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
                    if (c.moveToFirst()) { name = c.getString(0) ?: name; size = if (c.isNull(1)) -1L else c.getLong(1) }
                }
                // file 方案的 Uri 直接用 File 取文件名和大小
                if (uri.scheme == "file") { val f = File(uri.path!!); name = f.name; size = f.length() }
                // An unknown type falls back to application/octet-stream.
                val mime = (cr.getType(uri) ?: "application/octet-stream").toMediaType()
                // Gets the size, the Uri, the resolver and the progress callback, so the content
                // is read while the request body is written.
                val part = LrUploadBody(mime, size, uri, cr, onProgress)
                val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("files", name, part)
                    .addFormDataPart("captions", gson.toJson(listOf(caption)))
                    .build()
                // Passes the multipart body as rb, so raw skips JSON serialization. version is
                // bumped on any Ok envelope, even when the result for the single file failed.
                when (val r = raw("POST", "subs/$subId/files/", rb = body)) {
                    is LrResult.Ok -> { synchronized(this@LrRepository) { version += 1L }
                        val o = r.data.getAsJsonArray("results")?.firstOrNull()?.asJsonObject
                        // The outcome of the single file comes from the first entry of results:
                        // null means success, otherwise its error. A missing entry or error gives
                        // "上传失败".
                        if (o?.get("ok")?.asBoolean == true) null else o?.get("error")?.asString ?: "上传失败"
                    }
                    is LrResult.Err -> r.msg
                }
            } catch (e: Exception) { "上传失败：${e.message ?: ""}" }
        }

    // ---- PDF 本地文件 ----
    suspend fun pdfFile(f: LrFile): LrResult<File> = withContext(Dispatchers.IO) { pdfFileBody(f, this@LrRepository) }

}
