/*
 * Reader tool modes, each carrying the label shown for it.
 */
package cn.belmedex.mtclab.wenxian

// 阅读器的工具类型
enum class WxTool(val label: String) {
    READ("阅读"), HIGHLIGHT("高亮"), UNDERLINE("下划线"), RECT("框选"), NOTE("便签")
}
