/*
 * Holds one file record as plain data, with optional dimensions, string fields, a path and an edit
 * flag, and derives whether it is an image from its kind.
 */
package cn.belmedex.mtclab.labrec

data class LrFile(
    val id: Int,
    val sub: Int,
    val kind: String,
    val name: String,
    val ext: String?,
    val size: Long,
    val caption: String?,
    val width: Int?,
    val height: Int?,
    val created: String?,
    val thumb: String?,
    val view: String?,
    val orig: String?,
    val pdf: String?,
    val conv: String?,
    val comments: Int?,
    val path: LrPath? = null,          // 文件所在路径
    val can_edit: Boolean? = null
) {
    /**
     * True only when kind exactly equals "image" (case-sensitive), so "Image" or "IMAGE" gives
     * false.
     */
    val isImage: Boolean get() = kind == "image"
}
