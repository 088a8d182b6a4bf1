/*
 * Defines the shared annotation color and kind vocabularies, Chinese prompt texts for AI quick
 * actions and note-template keys. It also maps a color name to an ARGB value chosen by the current
 * skin.
 */
package cn.belmedex.mtclab.wenxian

import cn.belmedex.mtclab.ui.theme.skin.Skin
import cn.belmedex.mtclab.ui.theme.skin.SkinRuntime

/**
 * Each name here has a WX_COLOR_CN label and a wxColor value; yellow is reached only through the
 * else branch.
 */
val WX_COLORS = listOf("yellow", "green", "blue", "purple", "red")
val WX_COLOR_CN = mapOf("yellow" to "黄", "green" to "绿", "blue" to "蓝", "purple" to "紫", "red" to "红")
val WX_KIND_CN = mapOf(
    "highlight" to "高亮", "underline" to "下划线", "strike" to "删除线", "note" to "便签", "rect" to "框选", "ink" to "手写",
)

/** AI 助手快捷指令 */
val WX_QUICK = listOf(
    "精读总结" to "用 6 条要点精读总结这篇论文：研究问题、核心方法、关键结果（带数据）、主要结论、创新点、局限。每条注明页码。",
    "方法拆解" to "把这篇论文的实验 / 计算方法拆成可复现的步骤：材料与菌株 / 数据、关键参数、对照设置、统计方法。缺失的信息标出来。",
    "创新点与局限" to "这篇论文和已有工作相比真正新的地方是什么？有哪些局限、可能的偏差或没有回答的问题？",
    "对我们课题的启发" to "我们课题组做 AI + 蛋白质工程、酶挖掘、代谢工程和数字细胞工厂。这篇论文的思路、方法或数据有哪些可以直接借鉴？给出 3 个具体可做的想法。",
    "关键数据表" to "把论文里最重要的定量结果整理成 Markdown 表格（指标、数值、条件、页码）。",
    "图表解读" to "逐个解读论文中的主要图和表：每张图想说明什么、关键观察、和结论的关系。",
)

/** 笔记模板 */
val WX_NOTE_TPL = listOf(
    "deep" to "精读笔记",
    "meeting" to "组会汇报提纲",
    "method" to "方法流程",
    "terms" to "术语表",
    "data" to "关键数据表",
)

/** 批注颜色名 → ARGB，笔记本皮肤使用另一套色值 */
fun wxColor(c: String?): Long {
    // The skin is read on every call, so the result follows skin changes.
    if (SkinRuntime.skin == Skin.NOTEBOOK) {
        return when (c) {
            "green" -> 0xFF6F9A52L
            "blue" -> 0xFF5B82C9L
            "purple" -> 0xFF8A6AAEL
            "red" -> 0xFFC8603AL
            else -> 0xFFD9A520L   // yellow
        }
    }
    // Unknown or null names fall back to yellow, e.g. wxColor(null) gives 0xFFE0A800 under the
    // default skin.
    return when (c) {
        "green" -> 0xFF2F9E5BL
        "blue" -> 0xFF3478F6L
        "purple" -> 0xFFA24BD6L
        "red" -> 0xFFE0453AL
        else -> 0xFFE0A800L   // yellow
    }
}
