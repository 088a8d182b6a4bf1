/*
 * Holds one paper entry whose fields other than the id may all be null, and derives ownership,
 * annotation permission and a display title from the role, title and filename fields.
 */
package cn.belmedex.mtclab.wenxian

/**
 * 一篇论文条目。
 *
 * 除 [id] 外字段全部可空，读之前先判空。
 *
 * [role] 为空或为 "owner" 时表示这篇是自己的；否则只有 "edit" / "annotate" 才能批注。
 */
data class WxPaper(
    val id: Int,
    val title: String?,
    val filename: String?,
    val authors: List<String>?,
    val journal: String?,
    val year: String?,
    val doi: String?,
    val folder: Int?,
    val tags: List<String>?,
    val starred: Boolean?,
    val status: String?,
    val progress: Double?,
    val last_page: Int?,
    val pages: Int?,
    val size: Long?,
    val added: String?,
    val opened: String?,
    val n_ann: Int?,
    val role: String?,
    val owner_name: String?,
    val notes_ok: Boolean?,
    val via: String?,
) {
    /**
     * With a null role the comparison is never reached, so isOwner is true.
     */
    val isOwner: Boolean get() = role.isNullOrEmpty() || role == "owner"
    /**
     * Reuses isOwner, so a null or empty role can also annotate; a role of "owner" passes through
     * the first check.
     */
    val canAnnotate: Boolean get() = isOwner || role == "edit" || role == "annotate"

    /** 显示用题目：题目取不到就用文件名，再没有就是「未命名」 */
    val shownTitle: String get() = title?.takeIf { it.isNotBlank() } ?: filename ?: "未命名"
}
