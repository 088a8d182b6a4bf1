package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

// ── 论文 ──────────────────────────────────────────

data class Paper(
    @SerializedName("id") val id: Int,
    @SerializedName("title") val title: String,
    @SerializedName("doi") val doi: String = "",
    @SerializedName("journal") val journal: String = "",
    @SerializedName("pub_data") val pubData: String? = null,
    @SerializedName("link") val link: String = "",
    @SerializedName("author") val authorId: Int = 0,
    @SerializedName("author_name") val authorName: String = "",
    @SerializedName("created") val created: String? = null,
    @SerializedName("body") val body: String? = null,
    @SerializedName("can_edit") val canEdit: Boolean = false
) {
    /** pub_data 仅展示到日期（去掉时间部分） */
    val pubDateDisplay: String get() = pubData?.take(10) ?: "—"

    /** created 仅展示到日期 */
    val createdDateDisplay: String get() = created?.take(10) ?: ""
}
