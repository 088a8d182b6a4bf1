package cn.belmedex.mtclab.data.repository

import cn.belmedex.mtclab.data.model.ApiResponse
import cn.belmedex.mtclab.util.Resource
import com.google.gson.JsonParser
import kotlin.coroutines.cancellation.CancellationException
import retrofit2.Response

/**
 * Runs one ApiService call and maps its ApiResponse envelope to a [Resource]: a 2xx body without
 * an `error` is a Success carrying `data` (which may be null, e.g. for deletes); otherwise the
 * envelope's `error.message`, the error body's `error.message`/`detail`, or the HTTP code becomes
 * the Error message. Exceptions (no connection, bad JSON) become a network error; cancellation
 * passes through.
 */
internal suspend fun <T> apiCall(block: suspend () -> Response<ApiResponse<T>>): Resource<T> = try {
    val resp = block()
    val body = resp.body()
    if (resp.isSuccessful && body != null && body.error == null) {
        @Suppress("UNCHECKED_CAST")
        Resource.Success(body.data as T)
    } else {
        Resource.Error(body?.error?.message ?: errorBodyMessage(resp.code(), resp.errorBody()?.string()))
    }
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    Resource.Error("网络错误，请检查网络后重试")
}

/** The message in a non-2xx body (`{"error":{"message"}}` or `{"detail"}`), else "请求失败（code）". */
internal fun errorBodyMessage(http: Int, raw: String?): String {
    val fromBody = runCatching {
        val root = JsonParser.parseString(raw.orEmpty()).asJsonObject
        root.getAsJsonObject("error")?.get("message")?.asString ?: root.get("detail")?.asString
    }.getOrNull()
    return fromBody ?: "请求失败（$http）"
}

/** Drops null values, for the untyped maps ApiService sends as `Map<String, Any>`. */
internal fun Map<String, Any?>.nonNull(): Map<String, Any> =
    entries.mapNotNull { (k, v) -> v?.let { k to it } }.toMap()
