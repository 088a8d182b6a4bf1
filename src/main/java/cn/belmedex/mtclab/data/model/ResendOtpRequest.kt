package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

data class ResendOtpRequest(
    @SerializedName("username") val username: String
)
