package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.ui.graphics.Color

/**
 * BbsColors —— 论坛配色。
 *
 *   bg/card/text/sub/faint/line —— 底色、卡片、文字与分隔线
 *   accent* —— 强调色
 *   ok* / gold* —— 功能语义色
 *   codeBg/codeText —— 代码块
 *   quoteBg —— 引用区
 *   chip —— tag 底色
 */
data class BbsColors(
    val bg: Color,
    val card: Color,
    val text: Color,
    val sub: Color,
    val faint: Color,
    val line: Color,
    val accent: Color,
    val accentSoft: Color,
    /** 求助 accent */
    val help: Color,
    val helpSoft: Color,
    val ok: Color,
    val okSoft: Color,
    val gold: Color,
    val goldSoft: Color,
    val codeBg: Color,
    val codeText: Color,
    val quoteBg: Color,
    val chip: Color,
    val dark: Boolean,
)
