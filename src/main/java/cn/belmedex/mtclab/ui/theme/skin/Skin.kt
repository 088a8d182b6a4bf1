/*
 * Lists the app-wide skins, each with a stable id for lookup plus a display title, an English name
 * and a description.
 */
package cn.belmedex.mtclab.ui.theme.skin

/** 全应用皮肤（大类）。 */
enum class Skin(val id: String, val title: String, val english: String, val desc: String) {
    EXPRESSIVE(
        id = "expressive",
        title = "表达式设计",
        english = "Material 3 Expressive",
        desc = "品牌青动态色、饼干形头像、波浪进度与弹簧动效"
    ),
    GLASS(
        id = "glass",
        title = "流光玻璃",
        english = "Liquid Glass",
        desc = "柔光壁纸上的毛玻璃层叠，悬浮药丸页签"
    ),
    BENTO(
        id = "bento",
        title = "便当总控台",
        english = "Bento Command Center",
        desc = "首页小组件网格，报告进度环与日程时间轴同屏"
    ),
    NOTEBOOK(
        id = "notebook",
        title = "手札",
        english = "Calm Lab Notebook",
        desc = "纸面暖色、衬线标题、页边批注，适合读文献写记录"
    );

    companion object {
        val DEFAULT: Skin = EXPRESSIVE
        /**
         * The lookup matches ids exactly, so null, an unknown id, or a differently cased id such
         * as "Glass" all fall back to DEFAULT, which is EXPRESSIVE.
         */
        fun of(id: String?): Skin = entries.find { it.id == id } ?: DEFAULT
    }
}
