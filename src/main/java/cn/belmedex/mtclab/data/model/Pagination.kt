package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

// ── 通用分页 ───────────────────────────────────────

data class Pagination(
    @SerializedName("count") val count: Int,
    @SerializedName("total_pages") val totalPages: Int,
    @SerializedName("current_page") val currentPage: Int,
    @SerializedName("next") val next: String? = null,
    @SerializedName("previous") val previous: String? = null
)
