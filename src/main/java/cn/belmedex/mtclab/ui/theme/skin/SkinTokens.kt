/*
 * Holds one skin's design tokens: surface, navigation and avatar styles, colors for cards, hero
 * gradient, status, categories, highlights and chat bubbles, plus a heading font and dimensions.
 * Two derived flags read surfaceStyle, so callers can branch on glass or paper rendering without
 * comparing the enum themselves.
 */
package cn.belmedex.mtclab.ui.theme.skin

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp

/**
 * 当前皮肤的设计令牌集合。
 */
data class SkinTokens(
    val skin: Skin,
    val dark: Boolean,

    /** 背景 / 面板呈现形态 */
    val surfaceStyle: SurfaceStyle,
    /** 导航呈现形态 */
    val navStyle: NavStyle,
    /** 头像呈现形态 */
    val avatarStyle: AvatarStyle,
    /** 不透明模式下的单色兜底背景 */
    val opaqueBackground: Color,

    // ---- 面板（卡片）----
    val card: Color,
    val cardBorder: Color,
    val cardRadius: Dp,
    /** 卡项间距 */
    val tileGap: Dp,

    // ---- 渐变 + 状态色 ----
    val heroColors: List<Color>,
    val onHero: Color,
    val good: Color,
    val bad: Color,
    val warn: Color,
    val info: Color,
    val catExp: Color,
    val catLit: Color,
    val catMeet: Color,

    // ---- 强调色 / 高亮 ----
    val accent: Color,
    val onAccent: Color,
    val hlYellow: Color,
    val hlGreen: Color,
    val hlRed: Color,
    val hlBlue: Color,

    // ---- 排版 ----
    val headingFont: FontFamily,

    // ---- 聊天气泡 ----
    val bubbleMine: Color,
    val onBubbleMine: Color,
    val bubbleOther: Color,
    val onBubbleOther: Color,
    val rule: Color
) {
    /**
     * True only for GLASS. The getter recomputes on each read, so a copy() with another
     * surfaceStyle updates it.
     */
    val isGlass: Boolean get() = surfaceStyle == SurfaceStyle.GLASS
    /**
     * True only for PAPER, so at most one flag is true, and both false means SOLID.
     */
    val isPaper: Boolean get() = surfaceStyle == SurfaceStyle.PAPER
}
