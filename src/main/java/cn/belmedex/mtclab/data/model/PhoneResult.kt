/*
 * Gson-mapped response for phone operations, holding a success flag plus optional code, message,
 * retry delay, status, token and user.
 */
package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

/**
 * The ok flag defaults to false, so a response missing that key reads as a failure.
 */
data class PhoneResult(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("code") val code: String? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("retry_after") val retryAfter: Int? = null,
    @SerializedName("captcha_required") val captchaRequired: Boolean? = null,
    @SerializedName("phone_masked") val phoneMasked: String? = null,
    @SerializedName("remaining") val remaining: Int? = null,
    @SerializedName("reauth") val reauth: String? = null,
    @SerializedName("status") val status: PhoneStatus? = null,
    @SerializedName("token") val token: String? = null,
    @SerializedName("user") val user: User? = null
)
