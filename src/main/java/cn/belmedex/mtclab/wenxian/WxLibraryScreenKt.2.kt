package cn.belmedex.mtclab.wenxian

/**
 * Binary units; anything under 1 KB, zero included, shows as "1 KB".
 */
fun fmtSize(b: Long): String =
    if (b >= 1024 * 1024 * 1024) "%.1f GB".format(b / (1024.0 * 1024 * 1024))
    else if (b >= 1024 * 1024) "%.1f MB".format(b / (1024.0 * 1024))
    else "${(b / 1024).coerceAtLeast(1)} KB"

// Display label for a shared-access role; anything else counts as the user's own.
fun roleCn(r: String?): String = when (r) {
    "edit" -> "可编辑"; "annotate" -> "可批注"; "read" -> "只读"; else -> "我的"
}
