package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

/** An experiment theme; `is_active` and `status` are what the theme list filters by. */
data class ExperimentTheme(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("is_active") val isActive: Boolean = true,
    @SerializedName("status") val status: String? = null
)
