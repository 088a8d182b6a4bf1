/*
 * Gson model of one experiment record, holding nested author and theme objects alongside flat name
 * strings, counts, and optional file and comment lists.
 */
package cn.belmedex.mtclab.data.model

import com.google.gson.annotations.SerializedName

/**
 * With every parameter defaulted, absent keys leave the counts at 0, created empty, canEdit false
 * and the lists null, not empty.
 */
data class Experiment(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("title") val title: String = "",
    @SerializedName("body") val body: String? = null,
    @SerializedName("author") val author: UserBasic? = null,
    @SerializedName("author_name") val authorName: String? = null,
    @SerializedName("theme") val theme: ExperimentTheme? = null,
    @SerializedName("theme_name") val themeName: String? = null,
    @SerializedName("created") val created: String = "",
    @SerializedName("file_count") val fileCount: Int = 0,
    @SerializedName("comment_count") val commentCount: Int = 0,
    @SerializedName("files") val files: List<ExperimentFile>? = null,
    @SerializedName("comments") val comments: List<ExperimentComment>? = null,
    @SerializedName("can_edit") val canEdit: Boolean = false,
)
