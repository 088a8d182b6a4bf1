package cn.belmedex.mtclab.ui.theme

import androidx.compose.ui.graphics.Color

/** Brand primary of the default (Expressive) skin in its dark scheme; the settings dark-mode icon tint. */
val darkPrimary = Color(0xFF80D5D4)

/** Brand primary of the default (Expressive) skin in its light scheme; the settings light-mode icon tint. */
val lightPrimary = Color(0xFF006A6B)
