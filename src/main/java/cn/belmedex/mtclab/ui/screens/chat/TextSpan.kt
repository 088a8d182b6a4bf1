package cn.belmedex.mtclab.ui.screens.chat

// ─── WeChat-style tokens ─────────────────────────────────────────────────────
/** parsed text token */
data class TextSpan(val start: Int, val end: Int, val type: String, val value: String, val me: Boolean = false)
