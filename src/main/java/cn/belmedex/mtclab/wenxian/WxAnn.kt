/*
 * Holds one annotation and decodes its raw rects JSON according to kind. Ink annotations yield
 * point strokes, every other kind yields four-number boxes, and topY takes the first y from
 * whichever list applies. Malformed entries are dropped instead of throwing.
 */
package cn.belmedex.mtclab.wenxian

import com.google.gson.JsonArray

/** 批注。rects: 非墨迹=四元数组列表, 墨迹=[ [x,y] 点串 ]。 */
data class WxAnn(
    val id: Int,
    val page: Int,
    val kind: String,
    val color: String?,
    val rects: JsonArray?,
    val text: String?,
    val comment: String?,
    val `private`: Boolean?,
    val mine: Boolean?,
    val author: String?,
    val n_comments: Int?,
    val created: String?,
) {
    /** 矩形列表（非墨迹批注）：每项 4 个数，第 2 个为 y；解析失败的项跳过 */
    fun boxes(): List<FloatArray> {
        if (kind == "ink") return emptyList()
        return rects?.mapNotNull {
            runCatching {
                val a = it.asJsonArray
                // An entry with fewer than four numbers or a non-numeric value throws inside
                // runCatching and is skipped; numbers beyond the fourth are ignored.
                floatArrayOf(a[0].asFloat, a[1].asFloat, a[2].asFloat, a[3].asFloat)
            }.getOrNull()
        } ?: emptyList()
    }

    /** 墨迹点串列表：每条是 (x,y) 点 */
    fun inkPoints(): List<List<Pair<Float, Float>>> {
        if (kind != "ink") return emptyList()
        return rects?.mapNotNull {
            runCatching {
                // A single malformed point discards the whole stroke, not just that point.
                it.asJsonArray.map { p -> val a = p.asJsonArray; a[0].asFloat to a[1].asFloat }
            }.getOrNull()
        } ?: emptyList()
    }

    /** 首个矩形或首个墨迹点的 y，都没有时为 0 */
    val topY: Float
        get() = boxes().firstOrNull()?.get(1) ?: (inkPoints().firstOrNull()?.firstOrNull()?.second ?: 0f)
}
