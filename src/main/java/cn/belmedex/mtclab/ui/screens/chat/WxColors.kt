package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.ui.graphics.Color

// ─── WeChat-ish palette (light / dark) ───────────────────────────────────────
data class WxColors(
    val bg: Color,        // chat list background
    val bar: Color,       // top bar
    val listBg: Color,    // conversation row
    val pinnedBg: Color,  // pinned row
    val divider: Color,   // row divider
    val mine: Color,      // own bubble
    val other: Color,     // other bubble
    val text: Color,      // primary text
    val sub: Color,       // secondary text
    val time: Color,      // timestamp
    val inputBar: Color,  // bottom input bar
    val input: Color,     // input field
    val green: Color,     // accent
    val red: Color,       // alert
    val onMine: Color,     // text/icon drawn on a MINE bubble / green accent
    val dialogBg: Color = bg,   // dialog card background
    val onOther: Color = text,  // text on the OTHER bubble
)
