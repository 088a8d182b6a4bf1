package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

/** The signed-in account, as `auth/profile/` and the login answer carry it. */
data class User(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("username") val username: String = "",
    @SerializedName("email") val email: String? = null,
    @SerializedName("first_name") val firstName: String? = null,
    @SerializedName("last_name") val lastName: String? = null,
    @SerializedName("display_name") val displayName: String = "",
    @SerializedName("is_staff") val isStaff: Boolean = false,
    @SerializedName("profile") val profile: UserProfile? = null
)

data class UserProfile(
    @SerializedName("avatar") val avatar: String? = null
)
