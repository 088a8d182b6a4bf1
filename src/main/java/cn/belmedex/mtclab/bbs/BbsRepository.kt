/*
 * Wraps the forum's HTTP API as a singleton: one OkHttp client whose interceptor stamps the cached
 * token onto requests, and a Retrofit service built on it. call runs a service request on the IO
 * dispatcher after reloading the token from DataStore, and turns HTTP status, in-body ok=false
 * flags and exceptions into BbsResult values. loadMeta keeps forum metadata in a StateFlow, touch
 * lets observers react to changed posts, and abs resolves relative links against the site base.
 * upload turns a content Uri into a compressed or copied temp file, posts it through call as
 * multipart, then deletes the temp files.
 */
package cn.belmedex.mtclab.bbs

import android.content.Context
import android.net.Uri
import cn.belmedex.mtclab.auth.SessionGuard
import cn.belmedex.mtclab.chat.ImageCompressor
import cn.belmedex.mtclab.data.repository.DataStoreRepository
import com.google.gson.Gson
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import cn.belmedex.mtclab.util.ServerAddress

/** 与登录态共用 DataStore 中的 Token。 */
@Singleton
class BbsRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val dataStore: DataStoreRepository,
) {
    private val webBase = ServerAddress.web

    /**
     * Volatile because ensureToken writes it on IO threads while the interceptor reads it on
     * whichever thread OkHttp runs the request.
     */
    @Volatile private var token: String? = null
    private val gson = Gson()

    /** 元数据缓存 */
    private val _meta = MutableStateFlow<BMeta?>(null)
    val meta: StateFlow<BMeta?> = _meta

    /** 记录最近变动的帖子 id 与时间戳，供订阅方刷新 */
    val changed = MutableStateFlow(0 to 0L)
    /**
     * The nanoTime half makes each value distinct, so StateFlow still emits when the same post is
     * touched twice in a row.
     */
    fun touch(postId: Int) { changed.value = postId to System.nanoTime() }

    private val http: OkHttpClient = OkHttpClient.Builder()
        .addNetworkInterceptor(SessionGuard.interceptor)
        .addInterceptor { chain ->
            val t = token
            // The token is snapshotted into t once, so the check and the header use the same
            // value; a null or empty token sends no Authorization header.
            val req = chain.request().newBuilder().apply {
                if (!t.isNullOrEmpty()) header("Authorization", "Token $t")
                header("Accept", "application/json")
            }.build()
            chain.proceed(req)
        }
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(300, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    val api: BbsApi = Retrofit.Builder()
        .baseUrl("${webBase}api/v1/")
        .client(http)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(BbsApi::class.java)

    /** 从 DataStore 读一次登录态。 */
    suspend fun ensureToken(): String? {
        token = dataStore.token.first()
        return token
    }

    fun authToken(): String? = token

    // —— 统一请求执行与错误翻译 ——
    suspend fun <T> call(block: suspend BbsApi.() -> Response<T>): BbsResult<T> =
        withContext(Dispatchers.IO) {
            try {
                // Reread before each request so a login or logout since the last call takes
                // effect.
                ensureToken() // 取最新 token 发请求
                val resp = api.block()
                val body = resp.body()
                if (resp.isSuccessful && body != null) {
                    // Example: HTTP 200 with a BOk body of ok=false and error "x" becomes Err("x")
                    // with no code; other body types, or ok=true, become Ok.
                    val inner = (body as? BOk)?.takeIf { !it.ok }?.error
                        ?: (body as? BUpload)?.takeIf { !it.ok }?.error
                    if (inner != null) BbsResult.Err(inner) else BbsResult.Ok(body)
                } else {
                    val errs = resp.errorBody()?.string().orEmpty()
                    // The server's JSON error text is preferred; if the body is not that JSON or
                    // has no error, the status code picks a fixed message, e.g. 401 asks the user
                    // to log in again.
                    val msg = runCatching { gson.fromJson(errs, BOk::class.java)?.error }.getOrNull()
                        ?: when (resp.code()) {
                            401 -> "登录已失效，请重新登录"
                            403 -> "没有权限"
                            404 -> "内容不存在或已被删除"
                            413 -> "文件太大"
                            else -> "服务器返回异常（HTTP ${resp.code()}）"
                        }
                    BbsResult.Err(msg, resp.code())
                }
            } catch (e: Exception) {
                // Every exception, timeouts included, collapses into one network message with no
                // status code.
                BbsResult.Err("网络连接失败，请检查网络后重试")
            }
        }

    /** 失败不缓存，以便下次重试。 */
    suspend fun loadMeta(force: Boolean = false): BMeta? {
        // Without force, a cached value returns with no network call.
        if (!force) _meta.value?.let { return it }
        when (val r = call { meta() }) {
            is BbsResult.Ok -> _meta.value = r.data
            is BbsResult.Err -> Unit
        }
        // On failure the previous value, possibly null, is returned and the cache is left
        // unchanged.
        return _meta.value
    }

    /** 相对路径拼站点基址；空 → null。 */
    fun abs(u: String?): String? {
        val t = u?.trim().orEmpty().ifEmpty { return null }
        if (t.startsWith("http://") || t.startsWith("https://")) return t
        return if (t.startsWith("//")) "https:$t"
        else if (t.startsWith("/")) webBase.trimEnd('/') + t
        else webBase + t
    }

    /** 网页分享链接 */
    fun publicUrl(postId: Int) = "https://forum.example/workstation/bbs/p/$postId/"

    /**
     * 上传文件。
     * 图片先经 ImageCompressor 压缩，压缩失败则上传原文件。
     */
    suspend fun upload(uri: Uri, accept: String = "any"): BbsResult<BUpload> = withContext(Dispatchers.IO) {
        var tmp: java.io.File? = null
        var comp: ImageCompressor.Result? = null
        try {
            val cr = context.contentResolver
            var name = "file"
            var size = -1L
            runCatching {
                // Query failures are ignored, leaving the defaults "file" and -1 for name and
                // size.
                cr.query(uri, arrayOf(("_display_name"), ("_size")), null, null, null)
                    ?.use { c ->
                        if (c.moveToFirst()) {
                            c.getString(0)?.let { name = it }
                            if (!c.isNull(1)) size = c.getLong(1)
                        }
                    }
            }
            val mime = cr.getType(uri) ?: "application/octet-stream"
            // A name without an extension gets one from the MIME type, e.g. image/png turns "file"
            // into "file.png".
            if (!name.contains('.')) {
                android.webkit.MimeTypeMap.getSingleton()
                    .getExtensionFromMimeType(mime)?.let { name = "$name.$it" }
            }
            val part = if (mime.startsWith("image/")) {
                // A null result, from failure or exception, falls back to sending the raw bytes.
                comp = runCatching { ImageCompressor.compress(context, uri, size, mime) }.getOrNull()
                val c = comp
                if (c != null) {
                    // Compressed output is JPEG, so the extension is replaced: "photo.png" becomes
                    // "photo.jpg".
                    val jpgName = name.substringBeforeLast('.') + ".jpg"
                    MultipartBody.Part.createFormData(
                        "file", jpgName, c.file.asRequestBody("image/jpeg".toMediaTypeOrNull()),
                    )
                } else {
                    val t = File(context.cacheDir, "bbs_up_${System.nanoTime()}")
                    // Copying to a cache file gives the request body a file with a known length; a
                    // null stream ends the upload with an error.
                    cr.openInputStream(uri)?.use { ins -> t.outputStream().use { ins.copyTo(it) } }
                        ?: return@withContext BbsResult.Err("读不到这个文件")
                    // Recorded so the finally block deletes the copy on every path after this
                    // point.
                    tmp = t
                    MultipartBody.Part.createFormData(
                        "file", name, t.asRequestBody(mime.toMediaTypeOrNull()),
                    )
                }
            } else {
                val t = File(context.cacheDir, "bbs_up_${System.nanoTime()}")
                cr.openInputStream(uri)?.use { ins -> t.outputStream().use { ins.copyTo(it) } }
                    ?: return@withContext BbsResult.Err("读不到这个文件")
                tmp = t
                MultipartBody.Part.createFormData(
                    "file", name, t.asRequestBody(mime.toMediaTypeOrNull()),
                )
            }
            // accept goes as a plain-text form part beside the file.
            val acceptBody = accept.toRequestBody("text/plain".toMediaTypeOrNull())
            val r = call { upload(part, acceptBody) }
            // The compressed file is removed once the request has finished.
            comp?.file?.delete()
            r
        } catch (e: Exception) {
            BbsResult.Err("上传失败：${e.message ?: "网络错误"}")
        } finally {
            // Runs on success, error result and exception alike.
            tmp?.delete()
        }
    }
}
