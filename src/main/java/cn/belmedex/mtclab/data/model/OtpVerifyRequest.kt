package cn.belmedex.mtclab.data.model

import cn.belmedex.mtclab.auth.DeviceInfo
import com.google.gson.annotations.SerializedName

// ── 认证 ──────────────────────────────────────────

data class OtpVerifyRequest(
    @SerializedName("code") val code: String,
    @SerializedName("username") val username: String,
    @SerializedName("device_id") val deviceId: String = DeviceInfo.id(),
    @SerializedName("device_kind") val deviceKind: String = DeviceInfo.kind(),
    @SerializedName("device_name") val deviceName: String = DeviceInfo.name(),
    @SerializedName("app_version") val appVersion: String = "2.0.3"
)
