package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

/** A team member as the team page lists and details them. */
data class TeamStudent(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("grade") val grade: String? = null,
    @SerializedName("avatar") val avatar: String? = null,
    @SerializedName("bio") val bio: String? = null
)
