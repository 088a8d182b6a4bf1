/*
 * Login response read by Gson from JSON; requireOtp and emailHint describe a one-time-password
 * step, while token and user hold the signed-in result.
 */
package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("require_otp") val requireOtp: Boolean = false,
    @SerializedName("email_hint") val emailHint: String? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("token") val token: String? = null,
    @SerializedName("user") val user: User? = null
)
