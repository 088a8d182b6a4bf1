package cn.belmedex.mtclab.wenxian

import androidx.compose.runtime.staticCompositionLocalOf

/** 文献工坊界面上按键名取的几条文字（批注删除确认框）。 */
internal class WxStrings(
    val commonButtonOk: String = "确定",
    val commonButtonCancel: String = "取消",
    val wenxianAnnDeleteTitle: String = "删除这条批注？",
)

internal val LocalStrings = staticCompositionLocalOf { WxStrings() }
