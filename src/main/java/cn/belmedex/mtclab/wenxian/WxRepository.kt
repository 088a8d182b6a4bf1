/*
 * Talks to the wenxian HTTP API and keeps a local PDF cache. Most calls go through raw, which
 * reloads the saved token, sends the request on the IO dispatcher and folds the HTTP status and
 * the reply's ok and error fields into a WxResult; pick then decodes one key of the reply into a
 * typed value. pdfFile downloads through a .part file into the cache, and stream turns a
 * server-sent-event reply into a Flow. Calls that change the library bump libVersion.
 */
package cn.belmedex.mtclab.wenxian

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import cn.belmedex.mtclab.auth.SessionGuard
import cn.belmedex.mtclab.data.repository.DataStoreRepository
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import okio.source
import cn.belmedex.mtclab.util.ServerAddress

@Singleton
class WxRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val dataStore: DataStoreRepository
) {
    private val base = "${ServerAddress.api}wenxian/"
    // serializeNulls: PATCH {folder: null} must reach the server (move to no folder)
    private val gson: Gson = GsonBuilder().serializeNulls().create()
    private val json = "application/json; charset=utf-8".toMediaType()
    /**
     * Set by ensureToken before each request and read by the interceptor on the thread that runs
     * the call, hence Volatile.
     */
    @Volatile private var token: String? = null

    /** 文献库数据版本：改/删论文、新建文件夹、导入 DOI、上传后递增。*/
    @Volatile var libVersion = 0L

    /**
     * The application interceptor runs before the network one, so SessionGuard.interceptor already
     * sees the Authorization header; the timeouts apply to every call, uploads and PDF downloads
     * included.
     */
    val http: OkHttpClient = OkHttpClient.Builder()
        .addNetworkInterceptor(SessionGuard.interceptor)
        .addInterceptor(Interceptor { chain ->
            val b = chain.request().newBuilder()
            token?.let { b.header("Authorization", "Token $it") }
            chain.proceed(b.build())
        })
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .writeTimeout(600, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Rereads the DataStore on every request, so a login or logout since the last call applies to
     * the next one.
     */
    private suspend fun ensureToken() { token = dataStore.token.first() }

    /** 统一请求：返回 JsonObject；ok=false 时把 error 文案包进 Err。*/
    private suspend fun raw(method: String, path: String,
                            body: Any? = null, rb: RequestBody? = null): WxResult<JsonObject> =
        withContext(Dispatchers.IO) {
            try {
                ensureToken()
                // An explicit RequestBody wins over body, which Gson serializes with nulls kept;
                // with neither, GET and DELETE send no body and other methods send "{}", as OkHttp
                // refuses POST or PATCH without a body.
                val reqBody = rb ?: (body?.let { gson.toJson(it).toRequestBody(json) })
                    ?: if (method == "GET" || method == "DELETE") null
                       else "{}".toRequestBody(json)
                val req = Request.Builder().url(base + path).method(method, reqBody).build()
                http.newCall(req).execute().use { resp ->
                    val txt = resp.body?.string()
                    // An empty or non-object reply yields null here instead of throwing, which
                    // sends it to Err below.
                    val obj = runCatching { JsonParser().parse(txt ?: "").asJsonObject }.getOrNull()
                    val err = obj?.get("error")?.takeIf { !it.isJsonNull }?.asString
                    // Ok needs a 2xx status, a JSON object and an ok field that is missing or
                    // true; 200 with {"ok":false,"error":"x"} gives Err("x", 200), and 401 with an
                    // empty body gives the re-login message.
                    if (resp.isSuccessful && obj != null && (obj.get("ok")?.asBoolean ?: true)) {
                        WxResult.Ok(obj)
                    } else WxResult.Err(
                        err ?: if (resp.code == 401) "登录已失效，请重新登录"
                               else "请求失败（HTTP ${resp.code}）",
                        resp.code)
                }
            } catch (e: Exception) {
                // Failures anywhere above, including the token read, give code 0; a timeout gets
                // its own retry message.
                WxResult.Err(if (e is SocketTimeoutException) "网络超时，请重试"
                             else "网络错误：${e.message ?: e.javaClass.simpleName}")
            }
        }

    /**
     * The reified T lets the anonymous TypeToken carry the full generic type, such as
     * List<WxPaper>, to Gson; a value under key that doesn't fit T becomes Err("数据解析失败"), and an
     * Err passes through unchanged.
     */
    private inline fun <reified T> pick(r: WxResult<JsonObject>, key: String): WxResult<T> =
        when (r) {
            is WxResult.Ok -> runCatching {
                WxResult.Ok(gson.fromJson<T>(r.data.get(key), object : TypeToken<T>() {}.type))
            }.getOrElse { WxResult.Err("数据解析失败") }
            is WxResult.Err -> r
        }

    // ── 状态 ──
    suspend fun state(): WxResult<WxState> = when (val r = raw("GET", "state/")) {
        is WxResult.Ok -> runCatching { WxResult.Ok(gson.fromJson(r.data, WxState::class.java)) }
            .getOrElse { WxResult.Err("数据解析失败") }
        is WxResult.Err -> r
    }

    // ── 论文列表 ──
    suspend fun papers(folder: String, q: String, filter: String, sort: String): WxResult<List<WxPaper>> {
        // Only non-empty arguments become parameters; folder and q are URI-encoded, q after
        // trimming. Folder "A B", q " x ", an empty filter and sort "new" give
        // "papers/?folder=A%20B&q=x&sort=new"; all empty gives just "papers/".
        val p = ArrayList<String>()
        if (folder.isNotEmpty()) p.add("folder=" + Uri.encode(folder))
        if (q.isNotBlank()) p.add("q=" + Uri.encode(q.trim()))
        if (filter.isNotEmpty()) p.add("filter=$filter")
        if (sort.isNotEmpty()) p.add("sort=$sort")
        val qs = p.joinToString("&")
        return pick(raw("GET", "papers/" + if (qs.isEmpty()) "" else "?$qs"), "papers")
    }

    /** 共享文献列表。*/
    suspend fun shared(): WxResult<List<WxPaper>> = pick(raw("GET", "shared/"), "papers")
    suspend fun paper(id: Int): WxResult<WxPaper> = pick(raw("GET", "papers/$id/"), "paper")
    /**
     * libVersion rises unless the keys are exactly last_page, whatever the result: {last_page: 5}
     * leaves it, while {last_page: 5, title: "x"} bumps it.
     */
    suspend fun patchPaper(id: Int, body: Map<String, Any?>): WxResult<JsonObject> =
        raw("PATCH", "papers/$id/", body).also { if (body.keys != setOf("last_page")) libVersion++ }
    // 删除
    suspend fun deletePaper(id: Int) = raw("DELETE", "papers/$id/").also { libVersion++ }

    // 文件夹
    suspend fun createFolder(name: String) = raw("POST", "folders/", mapOf("name" to name)).also { libVersion++ }

    /** 按 DOI 导入，返回服务端的 results 数组。*/
    suspend fun importDoi(text: String): WxResult<JsonArray> =
        when (val r = raw("POST", "import-doi/", mapOf("dois" to text))) {
            is WxResult.Ok -> WxResult.Ok(r.data.getAsJsonArray("results") ?: JsonArray()).also { libVersion++ }
            is WxResult.Err -> r
        }

    /** 批量上传 PDF（流式，不整文件进内存）。返回 [(filename, error?)]。*/
    suspend fun upload(uris: List<Uri>, folder: Int?): WxResult<List<Pair<String, String?>>> {
        // Each URI becomes a "files" part, followed by an optional folder field, all in one POST.
        // Name and size fall back to "paper.pdf" and -1; OkHttp reads -1 as unknown, which makes
        // the whole multipart length unknown and the upload chunked.
        val cr = context.contentResolver
        val mp = MultipartBody.Builder().setType(MultipartBody.FORM)
        for (uri in uris) {
            var name = "paper.pdf"; var size = -1L
            cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                ?.use { if (it.moveToFirst()) { name = it.getString(0) ?: name
                    if (!it.isNull(1)) size = it.getLong(1) } }
            // 发送时才从 ContentResolver 读取文件内容
            mp.addFormDataPart("files", name, object : RequestBody() {
                override fun contentType() = "application/pdf".toMediaType()
                override fun contentLength() = size
                // A retry can call writeTo again, and each call reopens the URI and streams it
                // from the start.
                override fun writeTo(sink: BufferedSink) {
                    cr.openInputStream(uri)?.source()?.use { sink.writeAll(it) }
                }
            })
        }
        folder?.let { mp.addFormDataPart("folder", it.toString()) }
        return when (val r = raw("POST", "papers/", rb = mp.build())) {
            is WxResult.Ok -> {
                // Each result becomes (name, null) when ok is true, otherwise (name, error or
                // "失败"): {"name":"a.pdf","ok":false} gives ("a.pdf", "失败"). libVersion rises only
                // on this branch.
                val res = r.data.getAsJsonArray("results").map {
                    val o = it.asJsonObject
                    o.get("name")?.asString.orEmpty() to
                        (if (o.get("ok")?.asBoolean == true) null else (o.get("error")?.asString ?: "失败"))
                }
                (WxResult.Ok(res)).also { libVersion++ }
            }
            is WxResult.Err -> r
        }
    }

    // ── PDF：首次流式下载到缓存目录，之后直接用本地文件 ──
    // 按 id+size 命名，远端文件大小变化即换名；按修改时间淘汰旧文件，控制在 800MB 内。
    suspend fun pdfFile(p: WxPaper, onProgress: (Float) -> Unit): WxResult<File> =
        withContext(Dispatchers.IO) {
            val dir = File(context.cacheDir, "wenxian").apply { mkdirs() }
            val file = File(dir, "${p.id}_${p.size ?: 0}.pdf")
            // A hit needs a non-empty file of exactly p.size bytes when that size is known: p.size
            // 1000 with a 900-byte file downloads again, and a null size (name "12_0.pdf") accepts
            // any non-empty file.
            if (file.exists() && file.length() > 0 &&
                (p.size == null || file.length() == p.size)) {
                return@withContext WxResult.Ok(file)   // 命中缓存，离线也能开
            }
            try {
                ensureToken()
                val tmp = File(dir, file.name + ".part")   // 下到临时文件，完整后再替换
                val resp = http.newCall(
                    Request.Builder().url(base + "papers/${p.id}/file/").build()).execute()
                resp.use { r ->
                    if (!r.isSuccessful)
                        return@withContext WxResult.Err(
                            if (r.code == 404) "论文不存在或没有权限" else "下载失败（HTTP ${r.code}）")
                    // The total prefers Content-Length, then p.size, then 0, and with 0 onProgress
                    // is never called; 250,000 of 1,000,000 bytes reports 0.25, capped at 1.
                    // Progress is reported on the IO thread, once per read.
                    val total = r.body!!.contentLength().takeIf { it > 0 } ?: p.size ?: 0L
                    r.body!!.byteStream().use { input -> FileOutputStream(tmp).use { out ->
                        val buf = ByteArray(65536); var done = 0L; var n: Int
                        while (input.read(buf).also { n = it } >= 0) {
                            out.write(buf, 0, n); done += n
                            if (total > 0) onProgress((done.toFloat() / total).coerceAtMost(1f))
                        }
                    } }
                }
                // 删掉同一论文的旧版本，再落正式文件，顺手回收空间
                dir.listFiles()?.filter { it.name.startsWith("${p.id}_") &&
                    it.name != file.name && !it.name.endsWith(".part") }?.forEach { it.delete() }
                // Old versions are deleted before this rename, and the underscore in the "12_"
                // prefix keeps paper 12 from matching paper 123's files; a download that throws
                // leaves only the .part file, which the next attempt overwrites.
                tmp.renameTo(file)
                // The new file now has the newest modification time, so it is evicted last.
                trimCache(dir)
                WxResult.Ok(file)
            } catch (e: Exception) {
                WxResult.Err("下载失败：${e.message ?: ""}")
            }
        }

    /**
     * Deletes .pdf files oldest first until the total is below 800 MiB; .part files don't count.
     * Files of 500, 300 and 100 MiB, oldest first, total 900, so only the 500 MiB one goes,
     * leaving 400.
     */
    private fun trimCache(dir: File) {
        val maxBytes = 800L * 1024 * 1024
        val pdfs = dir.listFiles()?.filter { it.name.endsWith(".pdf") }
            ?.sortedBy { it.lastModified() } ?: return
        var total = pdfs.sumOf { it.length() }
        for (f in pdfs) { if (total < maxBytes) break; total -= f.length(); f.delete() }
    }

    // ── 批注 ──
    suspend fun annotations(pid: Int): WxResult<List<WxAnn>> =
        pick(raw("GET", "papers/$pid/annotations/"), "annotations")
    suspend fun addAnn(pid: Int, body: Map<String, Any?>): WxResult<WxAnn> =
        pick(raw("POST", "papers/$pid/annotations/", body), "annotation")
    suspend fun patchAnn(pid: Int, aid: Int, body: Map<String, Any?>): WxResult<WxAnn> =
        pick(raw("PATCH", "papers/$pid/annotations/$aid/", body), "annotation")
    suspend fun deleteAnn(pid: Int, aid: Int): WxResult<JsonObject> =
        raw("DELETE", "papers/$pid/annotations/$aid/")

    /** 框选取词：rect 为框选区域坐标。
     *  返回 (选中文本, 各文字框的坐标列表)。*/
    suspend fun textbox(pid: Int, page: Int, rect: FloatArray)
            : WxResult<Pair<String, List<List<Float>>>> =
        when (val r = raw("POST", "papers/$pid/textbox/",
            mapOf("page" to page, "rect" to rect.toList()))) {
            is WxResult.Ok -> WxResult.Ok(
                (r.data.get("text")?.asString ?: "") to
                r.data.getAsJsonArray("rects").map { b ->
                    b.asJsonArray.map { it.asFloat } })
            is WxResult.Err -> r
        }

    // ── 对话 ──
    suspend fun chat(pid: Int): WxResult<Pair<List<WxMsg>, Int>> =
        when (val r = raw("GET", "papers/$pid/chat/")) {
            is WxResult.Ok -> runCatching {
                // left falls back to 1 when the reply omits it; a messages value of the wrong
                // shape becomes Err.
                WxResult.Ok(
                    gson.fromJson<List<WxMsg>>(r.data.get("messages"), object : TypeToken<List<WxMsg>>() {}.type)
                    to (r.data.get("left")?.asInt ?: 1))
            }.getOrElse { WxResult.Err("数据解析失败") }
            is WxResult.Err -> r
        }
    suspend fun clearChat(pid: Int) = raw("DELETE", "papers/$pid/chat/")

    /** 流式 SSE：逐个发出 data 事件的 JsonObject；响应不是事件流时发出一条 t=err 事件。*/
    fun stream(path: String, body: Map<String, Any?>): Flow<JsonObject> = flow {
        ensureToken()
        val req = Request.Builder().url(base + path)
            .post(gson.toJson(body).toRequestBody(json)).build()
        // Kept outside use so finally can cancel it, which closes the connection when the
        // collector stops early or is cancelled.
        val call = http.newCall(req)
        try {
            call.execute().use { resp ->
                val ctype = resp.header("Content-Type") ?: ""
                // Any reply that isn't an event stream, whatever its status, becomes one
                // {"t":"err","d":message} object, with d taken from the JSON error field when
                // present.
                if (!ctype.contains("event-stream")) {
                    val txt = resp.body?.string() ?: ""
                    val e = runCatching { JsonParser().parse(txt).asJsonObject.get("error")?.asString }.getOrNull()
                    emit(JsonObject().apply { addProperty("t", "err"); addProperty("d", e ?: "请求失败（HTTP ${resp.code}）") })
                    return@use
                }
                val src = resp.body!!.source()
                // Reads until the body ends; only "data: " lines count, their six-character prefix
                // is cut, and text that isn't a JSON object is skipped, so data: {"a":1} emits
                // {"a":1}. Event names and data split over several lines are not handled.
                while (true) {
                    val line = src.readUtf8Line() ?: break
                    if (!line.startsWith("data: ")) continue
                    runCatching { JsonParser().parse(line.substring(6)).asJsonObject }.getOrNull()?.let { emit(it) }
                }
            }
        } finally { call.cancel() }
    }.flowOn(Dispatchers.IO)

    // ── 笔记 ──
    suspend fun notes(pid: Int): WxResult<List<WxNote>> =
        pick(raw("GET", "papers/$pid/notes/"), "notes")
    suspend fun addNote(pid: Int, title: String, body: String = ""): WxResult<WxNote> =
        pick(raw("POST", "papers/$pid/notes/", mapOf("title" to title, "body" to body)), "note")
    suspend fun patchNote(pid: Int, nid: Int, body: Map<String, Any>): WxResult<JsonObject> =
        raw("PATCH", "papers/$pid/notes/$nid/", body)
    suspend fun deleteNote(pid: Int, nid: Int): WxResult<JsonObject> =
        raw("DELETE", "papers/$pid/notes/$nid/")
}
