package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

/** A user as other records name them (authors, participants, the user list). */
data class UserBasic(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("username") val username: String = "",
    @SerializedName("display_name") val displayName: String? = null
)
