package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

// ── 论文信息 ────────────────────────

data class PaperInfo(
    @SerializedName("title") val title: String? = null,
    @SerializedName("doi") val doi: String? = null,
    @SerializedName("journal") val journal: String? = null,
    @SerializedName("pub_date") val pubDate: String? = null,
    @SerializedName("abstract") val abstract: String? = null
)
