@file:JvmName("SkinKt")

package cn.belmedex.mtclab.ui.theme.skin

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** 当前皮肤设计令牌的 CompositionLocal。默认 = 表达式设计（浅色）。 */
val LocalSkinTokens: ProvidableCompositionLocal<SkinTokens> = staticCompositionLocalOf { skinTokens(Skin.DEFAULT, false) }
