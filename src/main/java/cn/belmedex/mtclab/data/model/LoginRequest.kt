package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

// ========== 登录相关 ==========
data class LoginRequest(
    @SerializedName("username") val username: String,
    @SerializedName("password") val password: String,
    @SerializedName("device_info") val deviceInfo: String = "Android App"
)
