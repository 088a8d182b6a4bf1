/*
 * Lists three side panels, each paired with its Chinese display label.
 */
package cn.belmedex.mtclab.wenxian

internal enum class Panel(val label: String) {
    AI("AI 助手"),
    ANN("批注"),
    NOTE("笔记"),
}
