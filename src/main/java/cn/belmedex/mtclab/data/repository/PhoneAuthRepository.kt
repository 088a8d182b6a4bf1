/*
 * Wraps the phone-number endpoints for login, re-verification, binding and unbinding, and turns
 * every reply into a PhoneResult or a nullable pair the UI can show. Most methods build a form
 * with body() and pass the Retrofit call to call(), which falls back to errorOf() for replies that
 * are not 2xx. Only loginVerify writes state: on success it stores the session in
 * DataStoreRepository and notifies SessionGuard.
 */
package cn.belmedex.mtclab.data.repository

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import cn.belmedex.mtclab.auth.DeviceInfo
import cn.belmedex.mtclab.auth.SessionGuard
import cn.belmedex.mtclab.data.api.ApiService
import cn.belmedex.mtclab.data.model.ApiResponse
import cn.belmedex.mtclab.data.model.PhoneResult
import cn.belmedex.mtclab.data.model.PhoneStatus

import com.google.gson.Gson
import com.google.gson.JsonParser

import javax.inject.Inject
import javax.inject.Singleton

import retrofit2.Response

/**
 * 手机号登录、重新验证与绑定。每个请求独立返回 → 纯 suspend，不做缓存；
 * 成功判定以数据体 ok 为准。错误统一为中文提示。
 */
@Singleton
class PhoneAuthRepository @Inject constructor(
    private val api: ApiService,
    private val dataStore: DataStoreRepository
) {
    /**
     * Used only by errorOf to map an error body's data object onto PhoneResult.
     */
    private val gson = Gson()

    /** 把专有端点的响应归一为 PhoneResult：成功取 data；失败取 data 或 error.message。异常/非 2xx 通用化。 */
    private suspend fun call(block: suspend () -> Response<ApiResponse<PhoneResult>>): PhoneResult {
        return try {
            val resp = block()
            val body = resp.body()
            val data = body?.data
            // Cases are tried in order: a successful data wins, then a failed data gets a message
            // filled in, then an envelope without data, then the raw error body.
            when {
                data != null && data.ok -> data
                // 失败但缺 message 时，补上 error.message 或通用提示
                data != null && data.message.isNullOrBlank() ->
                    data.copy(ok = false, message = body?.error?.message ?: "操作失败")
                data != null -> data
                // A body with no data means the error object is the only source for code and
                // message.
                body != null -> PhoneResult(ok = false, code = body.error?.code, message = body.error?.message ?: "操作失败")
                else -> errorOf(resp.code(), resp.errorBody()?.string())
            }
        } catch (_: Exception) {
            // Any thrown exception, including one from reading the response, becomes the same
            // network message, so server details never reach the user.
            PhoneResult(ok = false, code = "E_NET", message = "网络错误，请检查网络后重试")
        }
    }

    /** 非 2xx 时取后端 {data:{ok,code,message}} 通用化；401/403 一律通用化提示重新登录。 */
    private fun errorOf(http: Int, raw: String?): PhoneResult {
        // Checked before parsing, so a 401 or 403 never shows a server-supplied message.
        if (http == 401 || http == 403) {
            return PhoneResult(false, "E_LOGIN", "登录已失效，请重新登录")
        }
        return try {
            // A null or non-object body makes asJsonObject throw, which lands in the catch below.
            val root = JsonParser().parse(raw ?: "").asJsonObject
            val dataObj = root.getAsJsonObject("data")
            // The server's own ok, code and message are kept as sent, without the fallback text.
            if (dataObj != null) gson.fromJson(dataObj, PhoneResult::class.java)
            else PhoneResult(false, "E_HTTP", root.getAsJsonObject("error")?.get("message")?.asString ?: "服务器错误（$http）")
        } catch (_: Exception) {
            PhoneResult(false, "E_HTTP", "服务器错误（$http）")
        }
    }

    /**
     * Strips a data-URL prefix; if "base64," is missing, substringAfter yields "" and the method
     * returns null, as it does for an image that cannot be decoded.
     */
    suspend fun captcha(): Pair<String, Bitmap>? = try {
        val data = api.phoneCaptcha().body()?.data
        val b64 = data?.image?.substringAfter("base64,", "")
        if (data?.captchaId == null || b64.isNullOrEmpty()) null else {
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { data.captchaId to it }
        }
    } catch (_: Exception) { null }

    /** 构造表单：null 值字段省略。 */
    private fun body(vararg kv: Pair<String, String?>): Map<String, String> =
        kv.filter { it.second != null }.associate { it.first to it.second!! }

    suspend fun loginSend(phone: String, captchaId: String?, captchaAnswer: String?): PhoneResult =
        call { api.phoneLoginSend(body("phone" to phone, "captcha_id" to captchaId, "captcha_answer" to captchaAnswer)) }

    /** 登录成功：保存 token + user，清待验证态并标记已登录。返回含 token/user 的结果。 */
    suspend fun loginVerify(phone: String, code: String): PhoneResult {
        // The map from DeviceInfo.fields() is added last, so any key it shares with this form
        // replaces the form's value.
        val res = call { api.phoneLoginVerify(body("phone" to phone, "code" to code, "device_info" to "Android App") + DeviceInfo.fields()) }
        // An ok reply without a token is returned as is and nothing is saved.
        return if (res.ok && !res.token.isNullOrEmpty()) {
            SessionGuard.onLoggedIn()
            dataStore.saveToken(res.token)
            res.user?.let { dataStore.saveUser(it) }
            dataStore.savePending2faUserId(null)
            dataStore.savePendingUsername(null)
            dataStore.setLoggedIn(true)
            res
        } else res
    }

    /**
     * Exactly one side of the pair is non-null: the status on success, or a message otherwise.
     */
    suspend fun status(): Pair<PhoneStatus?, String?> = try {
        val resp = api.phoneStatus()
        val data = resp.body()?.data
        if (data != null) data to null
        else data to (if (resp.code() == 401) "登录已失效，请重新登录" else "读取失败（${resp.code()}）")
    } catch (_: Exception) { null to "网络错误，请检查网络后重试" }

    suspend fun reauthPassword(password: String): PhoneResult =
        call { api.phoneReauthPassword(body("password" to password)) }

    suspend fun reauthSend(captchaId: String?, captchaAnswer: String?): PhoneResult =
        call { api.phoneReauthSend(body("captcha_id" to captchaId, "captcha_answer" to captchaAnswer)) }

    suspend fun reauthVerify(code: String): PhoneResult =
        call { api.phoneReauthVerify(body("code" to code)) }

    /**
     * Null captcha fields are dropped by body(), so a send without a captcha omits both keys.
     */
    suspend fun bindSend(phone: String, reauth: String, captchaId: String?, captchaAnswer: String?): PhoneResult =
        call { api.phoneBindSend(body("phone" to phone, "reauth" to reauth, "captcha_id" to captchaId, "captcha_answer" to captchaAnswer)) }

    suspend fun bindVerify(phone: String, code: String, reauth: String): PhoneResult =
        call { api.phoneBindVerify(body("phone" to phone, "code" to code, "reauth" to reauth)) }

    suspend fun unbind(reauth: String): PhoneResult =
        call { api.phoneUnbind(body("reauth" to reauth)) }
}
