/*
 * Maps each of the four Skin values, plus a dark flag, to a Material 3 color scheme, a SkinTokens
 * bundle, a Typography and a Shapes set. The eight color schemes are private top-level values, so
 * every skinColorScheme call returns one of those same eight instances. skinTokens builds a fresh
 * SkinTokens on every call. Typography and shapes depend only on the skin, not on dark mode. Many
 * token colors and corner sizes repeat values from the matching scheme or shape set, so changing
 * one usually means changing the other too. In all four skins, each light scheme's inversePrimary
 * equals its dark scheme's primary, and the reverse also holds.
 */
package cn.belmedex.mtclab.ui.theme.skin

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.belmedex.mtclab.R

/**
 * 4 套皮肤的色彩 / Token / 字体 / 形状。
 *
 * 4 套皮肤全部以同一套 [ColorScheme] 字段对齐（M3 规范），
 * 但其 [Skin] 标记让 UI 层可以在需要时绘制特效（玻璃、纸张等）。
 */

/* ============================================================
 * EXPRESSIVE · Material 3 Expressive
 * ============================================================ */

private val ExpressiveLight = lightColorScheme(
    primary = c(0xFF006A6B), onPrimary = Color.White,
    primaryContainer = c(0xFF9CF1F0), onPrimaryContainer = c(0xFF002020),
    inversePrimary = c(0xFF80D5D4),
    secondary = c(0xFF4A6363), onSecondary = Color.White,
    secondaryContainer = c(0xFFCCE8E7), onSecondaryContainer = c(0xFF051F1F),
    tertiary = c(0xFF4355A8), onTertiary = Color.White,
    tertiaryContainer = c(0xFFDDE1FF), onTertiaryContainer = c(0xFF00105C),
    background = c(0xFFF4FBFA), onBackground = c(0xFF161D1D),
    surface = c(0xFFF4FBFA), onSurface = c(0xFF161D1D),
    surfaceVariant = c(0xFFDAE5E4), onSurfaceVariant = c(0xFF3F4948),
    surfaceTint = c(0xFF006A6B),
    inverseSurface = c(0xFF2B3231), inverseOnSurface = c(0xFFECF2F1),
    error = c(0xFFBA1A1A), onError = Color.White,
    errorContainer = c(0xFFFFDAD6), onErrorContainer = c(0xFF410002),
    outline = c(0xFF6F7979),
    outlineVariant = c(0xFFBEC9C8),
    scrim = Color.Black,
    surfaceBright = c(0xFFF4FBFA),
    surfaceContainer = c(0xFFE8EFEE),
    surfaceContainerHigh = c(0xFFE2E9E8),
    surfaceContainerHighest = c(0xFFDCE4E3),
    surfaceContainerLow = c(0xFFEEF5F4),
    surfaceContainerLowest = Color.White,
    surfaceDim = c(0xFFD5DBDA),
)

/**
 * Each container/onContainer pair mirrors the light scheme: this scheme's onPrimaryContainer
 * equals the light primaryContainer (0xFF9CF1F0), and inversePrimary equals the light primary.
 * Recolouring a role in one mode needs the matching edit here. surfaceTint is the only
 * non-transparent tint among the four skins. Material 3 composites surfaceTint over surface at
 * tonal elevation, so only this skin's elevated surfaces shift color.
 */
private val ExpressiveDark = darkColorScheme(
    primary = c(0xFF80D5D4), onPrimary = c(0xFF003737),
    primaryContainer = c(0xFF004F50), onPrimaryContainer = c(0xFF9CF1F0),
    inversePrimary = c(0xFF006A6B),
    secondary = c(0xFFB0CCCB), onSecondary = c(0xFF1B3534),
    secondaryContainer = c(0xFF324B4B), onSecondaryContainer = c(0xFFCCE8E7),
    tertiary = c(0xFFB9C3FF), onTertiary = c(0xFF0E2777),
    tertiaryContainer = c(0xFF2B3F8F), onTertiaryContainer = c(0xFFDDE1FF),
    background = c(0xFF0E1514), onBackground = c(0xFFDDE4E3),
    surface = c(0xFF0E1514), onSurface = c(0xFFDDE4E3),
    surfaceVariant = c(0xFF3F4948), onSurfaceVariant = c(0xFFBEC9C8),
    surfaceTint = c(0xFF80D5D4),
    inverseSurface = c(0xFFDDE4E3), inverseOnSurface = c(0xFF2B3231),
    error = c(0xFFFFB4AB), onError = c(0xFF690005),
    errorContainer = c(0xFF93000A), onErrorContainer = c(0xFFFFDAD6),
    outline = c(0xFF889392), outlineVariant = c(0xFF3F4948),
    scrim = Color.Black,
    surfaceBright = c(0xFF343B3A),
    surfaceContainer = c(0xFF1A2121), surfaceContainerHigh = c(0xFF252B2B),
    surfaceContainerHighest = c(0xFF2F3636),
    surfaceContainerLow = c(0xFF161D1D), surfaceContainerLowest = c(0xFF090F0F),
    surfaceDim = c(0xFF0E1514),
)

/* ============================================================
 * GLASS · 磨砂玻璃
 * ============================================================ */

private val GlassLight = lightColorScheme(
    primary = c(0xFF0A7682), onPrimary = Color.White,
    primaryContainer = c(0xFFCDE9EB), onPrimaryContainer = c(0xFF00363C),
    inversePrimary = c(0xFF62E0D8),
    secondary = c(0xFF2B55D6), onSecondary = Color.White,
    secondaryContainer = c(0xFFD9E2FB), onSecondaryContainer = c(0xFF0B2A80),
    tertiary = c(0xFFC4561A), onTertiary = Color.White,
    tertiaryContainer = c(0xFFFBE2D2), onTertiaryContainer = c(0xFF5A2200),
    background = Color.Transparent, onBackground = c(0xFF0C1A2B),
    surface = Color(0x8FFFFFFF), onSurface = c(0xFF0C1A2B),
    surfaceVariant = Color(0x80FFFFFF), onSurfaceVariant = c(0xFF3F5066),
    surfaceTint = Color.Transparent,
    inverseSurface = c(0xFF1B2A3D), inverseOnSurface = c(0xFFEEF3FB),
    error = c(0xFFC62F28), onError = Color.White,
    errorContainer = c(0xFFFADAD7), onErrorContainer = c(0xFF5E0B07),
    outline = c(0xFF61738A), outlineVariant = Color(0x29142846),
    scrim = Color.Black,
    // 半透明容器色，叠在玻璃背景上
    surfaceBright = Color(0xC7FFFFFF),
    surfaceContainer = Color(0xE6F7FAFD),
    surfaceContainerHigh = Color(0xF2F8FBFE),
    surfaceContainerHighest = Color(0x9EFFFFFF),
    surfaceContainerLow = Color(0xF0F4F8FC),
    surfaceContainerLowest = Color(0xA6FFFFFF),
    surfaceDim = Color(0x80E7EFF6),
)

/**
 * As in the light glass scheme, background and surfaceTint are transparent and most surface roles
 * carry an alpha byte below FF. Layouts that paint these roles let whatever lies behind them show
 * through, and elevation adds no tint overlay. The container levels do not rise in opacity with
 * their names: surfaceContainerHighest has alpha 0x94, while surfaceContainerHigh has 0xF5. The
 * light scheme follows the same pattern, with 0x9E against 0xF2. Code that stacks these levels
 * cannot assume "higher" means "more opaque".
 */
private val GlassDark = darkColorScheme(
    primary = c(0xFF62E0D8), onPrimary = c(0xFF03252B),
    primaryContainer = c(0xFF0F4A50), onPrimaryContainer = c(0xFFB5F3EE),
    inversePrimary = c(0xFF0A7682),
    secondary = c(0xFF9BB6FF), onSecondary = c(0xFF0B1E5C),
    secondaryContainer = c(0xFF233A80), onSecondaryContainer = c(0xFFDCE4FF),
    tertiary = c(0xFFFFB27A), onTertiary = c(0xFF4A1F00),
    tertiaryContainer = c(0xFF6A3610), onTertiaryContainer = c(0xFFFFDCC7),
    background = Color.Transparent, onBackground = c(0xFFEEF3FB),
    surface = Color(0x85141E36), onSurface = c(0xFFEEF3FB),
    surfaceVariant = Color(0x801A2642), onSurfaceVariant = c(0xFFAEBDD1),
    surfaceTint = Color.Transparent,
    inverseSurface = c(0xFFEEF3FB), inverseOnSurface = c(0xFF0C1A2B),
    error = c(0xFFFF8F86), onError = c(0xFF5E0B07),
    errorContainer = c(0xFF7A1D18), onErrorContainer = c(0xFFFFDAD6),
    outline = c(0xFF8597B0), outlineVariant = Color(0x24FFFFFF),
    scrim = Color.Black,
    surfaceBright = Color(0xC71A2642),
    surfaceContainer = Color(0xEB1A2642), surfaceContainerHigh = Color(0xF51C2947),
    surfaceContainerHighest = Color(0x941A2642),
    surfaceContainerLow = Color(0xF0141E36), surfaceContainerLowest = Color(0x99101A30),
    surfaceDim = Color(0x8008101F),
)

/* ============================================================
 * BENTO
 * ============================================================ */

private val BentoLight = lightColorScheme(
    primary = c(0xFF3D5BD9), onPrimary = Color.White,
    primaryContainer = c(0xFFE3E8FF), onPrimaryContainer = c(0xFF1E3190),
    inversePrimary = c(0xFF93A6FF),
    secondary = c(0xFF0A9283), onSecondary = Color.White,
    secondaryContainer = c(0xFFD6F2EE), onSecondaryContainer = c(0xFF00413A),
    tertiary = c(0xFFB4690E), onTertiary = Color.White,
    tertiaryContainer = c(0xFFFBEEDB), onTertiaryContainer = c(0xFF4A2A00),
    background = c(0xFFEEF0F5), onBackground = c(0xFF141824),
    surface = c(0xFFEEF0F5), onSurface = c(0xFF141824),
    surfaceVariant = c(0xFFE9ECF3), onSurfaceVariant = c(0xFF5A6174),
    surfaceTint = Color.Transparent,
    inverseSurface = c(0xFF262B38), inverseOnSurface = c(0xFFEEF0F5),
    error = c(0xFFC4314B), onError = Color.White,
    errorContainer = c(0xFFFDE3E7), onErrorContainer = c(0xFF5C0A1A),
    outline = c(0xFF8A90A1), outlineVariant = c(0xFFDDE1EA),
    scrim = Color.Black,
    surfaceBright = Color.White,
    surfaceContainer = c(0xFFF4F5F9),
    surfaceContainerHigh = Color.White,
    surfaceContainerHighest = Color.White,
    surfaceContainerLow = Color.White,
    surfaceContainerLowest = Color.White,
    surfaceDim = c(0xFFE2E5EC),
)

/**
 * surfaceContainer and surfaceContainerHigh are the same value (0xFF1B2030), and
 * surfaceContainerHighest equals surfaceContainerLow (0xFF151925). The container ramp therefore
 * has fewer distinct steps than roles. In the light Bento scheme, five container and bright roles
 * are all plain white, and only surfaceContainer differs. Transparent surfaceTint keeps elevated
 * surfaces at their listed color.
 */
private val BentoDark = darkColorScheme(
    primary = c(0xFF93A6FF), onPrimary = c(0xFF0D1236),
    primaryContainer = c(0xFF252F5C), onPrimaryContainer = c(0xFFD7DEFF),
    inversePrimary = c(0xFF3D5BD9),
    secondary = c(0xFF1AA595), onSecondary = c(0xFF002A25),
    secondaryContainer = c(0xFF11312E), onSecondaryContainer = c(0xFFB5ECE4),
    tertiary = c(0xFFC4822A), onTertiary = c(0xFF2C1700),
    tertiaryContainer = c(0xFF352611), onTertiaryContainer = c(0xFFFADFB8),
    background = c(0xFF0B0D13), onBackground = c(0xFFE8EBF3),
    surface = c(0xFF0B0D13), onSurface = c(0xFFE8EBF3),
    surfaceVariant = c(0xFF232A3C), onSurfaceVariant = c(0xFFA3AABB),
    surfaceTint = Color.Transparent,
    inverseSurface = c(0xFFE8EBF3), inverseOnSurface = c(0xFF151925),
    error = c(0xFFFF8399), onError = c(0xFF4A0614),
    errorContainer = c(0xFF3D1820), onErrorContainer = c(0xFFFFD9DF),
    outline = c(0xFF757D91), outlineVariant = c(0xFF262D3E),
    scrim = Color.Black,
    surfaceBright = c(0xFF232A3C),
    surfaceContainer = c(0xFF1B2030), surfaceContainerHigh = c(0xFF1B2030),
    surfaceContainerHighest = c(0xFF151925),
    surfaceContainerLow = c(0xFF151925), surfaceContainerLowest = c(0xFF0F1219),
    surfaceDim = c(0xFF0B0D13),
)

/* ============================================================
 * NOTEBOOK · 手作笔记
 * ============================================================ */

private val NotebookLight = lightColorScheme(
    primary = c(0xFF1D6A64), onPrimary = Color.White,
    primaryContainer = c(0xFFD3E7E2), onPrimaryContainer = c(0xFF0A3632),
    inversePrimary = c(0xFF84CABF),
    secondary = c(0xFF2F4C86), onSecondary = Color.White,
    secondaryContainer = c(0xFFDCE3F2), onSecondaryContainer = c(0xFF13284F),
    tertiary = c(0xFFA64A22), onTertiary = Color.White,
    tertiaryContainer = c(0xFFF4DCCD), onTertiaryContainer = c(0xFF46190A),
    background = c(0xFFF5EFE3), onBackground = c(0xFF29241E),
    surface = c(0xFFF5EFE3), onSurface = c(0xFF29241E),
    surfaceVariant = c(0xFFEDE4D3), onSurfaceVariant = c(0xFF6B6253),
    surfaceTint = Color.Transparent,
    inverseSurface = c(0xFF35302A), inverseOnSurface = c(0xFFF5EFE3),
    error = c(0xFFA64A22), onError = Color.White,
    errorContainer = c(0xFFF4DCCD), onErrorContainer = c(0xFF46190A),
    outline = c(0xFF958A78),
    outlineVariant = c(0xFFDED3BF),
    scrim = Color.Black,
    surfaceBright = c(0xFFFFFDF8),
    surfaceContainer = c(0xFFF3ECDF),
    surfaceContainerHigh = c(0xFFFFFDF8),
    surfaceContainerHighest = c(0xFFFFFDF8),
    surfaceContainerLow = c(0xFFFBF8F1),
    surfaceContainerLowest = c(0xFFFFFDF8),
    surfaceDim = c(0xFFE9E1D2),
)

/**
 * The error roles reuse the tertiary roles in both notebook schemes. Here error and tertiary are
 * both 0xFFE7946A, and errorContainer and tertiaryContainer are both 0xFF5A2D18, so error UI and
 * tertiary accents look identical in this skin. surfaceContainerHighest repeats surfaceContainer,
 * and surfaceDim equals background.
 */
private val NotebookDark = darkColorScheme(
    primary = c(0xFF84CABF), onPrimary = c(0xFF10211F),
    primaryContainer = c(0xFF1F4A45), onPrimaryContainer = c(0xFFBDE8E0),
    inversePrimary = c(0xFF1D6A64),
    secondary = c(0xFFA3BAEA), onSecondary = c(0xFF132650),
    secondaryContainer = c(0xFF2B3A5C), onSecondaryContainer = c(0xFFDCE3F2),
    tertiary = c(0xFFE7946A), onTertiary = c(0xFF3D1505),
    tertiaryContainer = c(0xFF5A2D18), onTertiaryContainer = c(0xFFF8D9C8),
    background = c(0xFF1C1A16), onBackground = c(0xFFECE3D2),
    surface = c(0xFF1C1A16), onSurface = c(0xFFECE3D2),
    surfaceVariant = c(0xFF2F2B24), onSurfaceVariant = c(0xFFB3A893),
    surfaceTint = Color.Transparent,
    inverseSurface = c(0xFFECE3D2), inverseOnSurface = c(0xFF24211C),
    error = c(0xFFE7946A), onError = c(0xFF3D1505),
    errorContainer = c(0xFF5A2D18), onErrorContainer = c(0xFFF8D9C8),
    outline = c(0xFF8A806F), outlineVariant = c(0xFF3A352D),
    scrim = Color.Black,
    surfaceBright = c(0xFF35302A),
    surfaceContainer = c(0xFF2A2620), surfaceContainerHigh = c(0xFF312C25),
    surfaceContainerHighest = c(0xFF2A2620),
    surfaceContainerLow = c(0xFF24211C), surfaceContainerLowest = c(0xFF171511),
    surfaceDim = c(0xFF1C1A16),
)

/** 笔记皮肤的衬线字体：所有字重都落到同一个 semibold 字体文件。 */
val NotebookSerif = FontFamily(
    Font(R.font.noto_serif_sc_semibold, FontWeight.SemiBold),
    Font(R.font.noto_serif_sc_semibold, FontWeight.Bold),
    Font(R.font.noto_serif_sc_semibold, FontWeight.Normal),
    Font(R.font.noto_serif_sc_semibold, FontWeight.Medium),
    Font(R.font.noto_serif_sc_semibold, FontWeight.ExtraBold),
)

/** ARGB 十六进制 → [Color] */
private fun c(hex: Long): Color = Color(hex)

/* ============================================================
 * Token 构造器
 * ============================================================ */

fun skinColorScheme(skin: Skin, dark: Boolean): ColorScheme = when (skin) {
    // The `when` has no else branch and is used as an expression, so Skin must have exactly these
    // entries. Adding a skin stops this file compiling until a branch is added here and in
    // skinTokens and skinShapes. For example, (GLASS, dark = true) returns GlassDark, whose
    // background is transparent.
    Skin.EXPRESSIVE -> if (dark) ExpressiveDark else ExpressiveLight
    Skin.GLASS -> if (dark) GlassDark else GlassLight
    Skin.BENTO -> if (dark) BentoDark else BentoLight
    Skin.NOTEBOOK -> if (dark) NotebookDark else NotebookLight
}

/**
 * All SkinTokens arguments are positional. Many of them are Color values, so reordering or
 * inserting a parameter in SkinTokens would silently shift colors into the wrong slots rather than
 * fail to compile. Each branch passes 31 arguments in the same order: the skin and dark flag,
 * three style enums, three colors, two Dp sizes, a color list, ten colors, four colors, a
 * FontFamily, then five colors.
 */
fun skinTokens(skin: Skin, dark: Boolean): SkinTokens = when (skin) {
    // The sixth argument equals the scheme background (0xFF0E1514 dark, 0xFFF4FBFA light). The
    // seventh equals surfaceContainer in dark mode and surfaceContainerLowest (white) in light
    // mode. 28.dp matches this skin's extraLarge corner shape. Among the last five colors, the
    // first two repeat the scheme's primary and onPrimary, and the last repeats outlineVariant.
    // The 16th and 18th arguments are the same pair. This is the only branch whose color list
    // holds three entries rather than two.
    Skin.EXPRESSIVE -> SkinTokens(
        skin,
        dark,
        SurfaceStyle.SOLID,
        NavStyle.STANDARD,
        AvatarStyle.SHAPES,
        c(if (dark) 0xFF0E1514 else 0xFFF4FBFA),
        if (dark) c(0xFF1A2121) else Color.White,
        Color.Transparent,
        28.dp,
        12.dp,
        if (dark)
            listOf(c(0xFF0E2B2B), c(0xFF123B3B), c(0xFF1B2D5C))
        else
            listOf(c(0xFFB5F4F2), c(0xFFCDEFF0), c(0xFFDDE1FF)),
        c(if (dark) 0xFFDDE4E3 else 0xFF002020),
        c(if (dark) 0xFF7BD8A4 else 0xFF146C43),
        c(if (dark) 0xFFFFB4AB else 0xFFBA1A1A),
        c(if (dark) 0xFFFFB77C else 0xFF8B4A00),
        c(if (dark) 0xFFB9C3FF else 0xFF4355A8),
        c(if (dark) 0xFF80D5D4 else 0xFF006A6B),
        c(if (dark) 0xFFB9C3FF else 0xFF4355A8),
        c(if (dark) 0xFFFFB77C else 0xFF9A5200),
        c(if (dark) 0xFF6E3900 else 0xFFFFDCC2),
        c(if (dark) 0xFFFFDCC2 else 0xFF2E1500),
        if (dark) Color(0x61E2BE50) else c(0xFFFFE08A),
        if (dark) Color(0x528CC478) else c(0xFFCFE4C2),
        if (dark) Color(0x5CE88C68) else c(0xFFF6C8B4),
        if (dark) Color(0x5782A5E6) else c(0xFFC9D9F2),
        FontFamily.Default,
        c(if (dark) 0xFF80D5D4 else 0xFF006A6B),
        if (dark) c(0xFF003737) else Color.White,
        if (dark) c(0xFF252B2B) else Color.White,
        c(if (dark) 0xFFDDE4E3 else 0xFF161D1D),
        c(if (dark) 0xFF3F4948 else 0xFFBEC9C8),
    )
    // The sixth argument is opaque (0xFF08101F / 0xFFE7EFF6) because the glass schemes' background
    // is transparent. Its RGB matches the scheme's surfaceDim with the alpha raised to FF. The
    // seventh argument is the scheme's translucent surface value. In light mode the eighth is
    // surfaceBright (0xC7FFFFFF), while in dark mode it is outlineVariant (0x24FFFFFF). The 20th
    // argument keeps a low alpha in both modes. Near the end, white is used in both modes, and the
    // following color equals surfaceBright.
    Skin.GLASS -> SkinTokens(
        skin,
        dark,
        SurfaceStyle.GLASS,
        NavStyle.FLOATING_PILL,
        AvatarStyle.CIRCLE,
        c(if (dark) 0xFF08101F else 0xFFE7EFF6),
        Color(if (dark) 0x85141E36 else 0x8FFFFFFF),
        if (dark) Color(0x24FFFFFF) else Color(0xC7FFFFFF),
        24.dp,
        12.dp,
        if (dark)
            listOf(c(0xFF1FB5B0), c(0xFF3D63E6))
        else
            listOf(c(0xFF0F9AA4), c(0xFF2B55D6)),
        c(if (dark) 0xFFEEF3FB else 0xFF0C1A2B),
        c(if (dark) 0xFF74E2A9 else 0xFF11794A),
        c(if (dark) 0xFFFF8F86 else 0xFFC62F28),
        if (dark) c(0xFFFFB27A) else c(0xFFC4561A),
        if (dark) c(0xFF9BB6FF) else c(0xFF2B55D6),
        c(if (dark) 0xFF62E0D8 else 0xFF0A7682),
        c(if (dark) 0xFF9BB6FF else 0xFF2B55D6),
        if (dark) c(0xFFFFB27A) else c(0xFFC4561A),
        Color(if (dark) 0x26FFB27A else 0x21D9661F),
        c(if (dark) 0xFFFFB27A else 0xFF8A3A0E),
        if (dark) Color(0x61E2BE50) else c(0xFFFFE08A),
        if (dark) Color(0x528CC478) else c(0xFFCFE4C2),
        if (dark) Color(0x5CE88C68) else c(0xFFF6C8B4),
        if (dark) Color(0x5782A5E6) else c(0xFFC9D9F2),
        FontFamily.Default,
        c(if (dark) 0xFF1FA6A6 else 0xFF0A7682),
        Color.White,
        Color(if (dark) 0xC71A2642 else 0xC7FFFFFF),
        c(if (dark) 0xFFEEF3FB else 0xFF0C1A2B),
        Color(if (dark) 0x17FFFFFF else 0x1A142846),
    )
    // Both entries of the color list are the same color as the seventh argument (0xFF151925 dark,
    // white light), so anything drawn across the list comes out as one solid color. The eighth
    // argument is a low-alpha value in both modes. 22.dp matches Bento's extraLarge corner. The
    // first of the last five colors differs from the scheme primary only in dark mode (0xFF5C74E6
    // against 0xFF93A6FF).
    Skin.BENTO -> SkinTokens(
        skin,
        dark,
        SurfaceStyle.SOLID,
        NavStyle.FLOATING_PILL,
        AvatarStyle.ROUNDED,
        c(if (dark) 0xFF0B0D13 else 0xFFEEF0F5),
        if (dark) c(0xFF151925) else Color.White,
        Color(if (dark) 0x0FFFFFFF else 0x12141A2C),
        22.dp,
        10.dp,
        if (dark)
            listOf(c(0xFF151925), c(0xFF151925))
        else
            listOf(Color.White, Color.White),
        c(if (dark) 0xFFE8EBF3 else 0xFF141824),
        c(if (dark) 0xFF5FD49B else 0xFF127A4B),
        c(if (dark) 0xFFFF8399 else 0xFFC4314B),
        c(if (dark) 0xFFC4822A else 0xFFB4690E),
        if (dark) c(0xFF93A6FF) else c(0xFF3D5BD9),
        c(if (dark) 0xFF1AA595 else 0xFF0A9283),
        if (dark) c(0xFF6F86EF) else c(0xFF3D5BD9),
        c(if (dark) 0xFFC4822A else 0xFFB4690E),
        c(if (dark) 0xFF352611 else 0xFFFBEEDB),
        c(if (dark) 0xFFFADFB8 else 0xFF4A2A00),
        if (dark) Color(0x61E2BE50) else c(0xFFFFE08A),
        if (dark) Color(0x528CC478) else c(0xFFCFE4C2),
        if (dark) Color(0x5CE88C68) else c(0xFFF6C8B4),
        if (dark) Color(0x5782A5E6) else c(0xFFC9D9F2),
        FontFamily.Default,
        if (dark) c(0xFF5C74E6) else c(0xFF3D5BD9),
        Color.White,
        if (dark) c(0xFF1B2030) else Color.White,
        c(if (dark) 0xFFE8EBF3 else 0xFF141824),
        c(if (dark) 0xFF262D3E else 0xFFDDE1EA),
    )
    // This is the only branch that passes NotebookSerif; the others pass FontFamily.Default. 6.dp
    // equals Notebook's medium corner shape. The eighth argument and the last argument both repeat
    // outlineVariant. The 14th and 15th arguments are the same pair, and both equal the notebook
    // error/tertiary color. For the four translucent colors, only the light first entry differs
    // from the other skins (0xFFF3DB86 rather than 0xFFFFE08A). The dark values of all four are
    // shared by every skin.
    Skin.NOTEBOOK -> SkinTokens(
        skin,
        dark,
        SurfaceStyle.PAPER,
        NavStyle.STANDARD,
        AvatarStyle.CIRCLE,
        if (dark) c(0xFF1C1A16) else c(0xFFF5EFE3),
        if (dark) c(0xFF2A2620) else c(0xFFFFFDF8),
        c(if (dark) 0xFF3A352D else 0xFFDED3BF),
        6.dp,
        12.dp,
        if (dark)
            listOf(c(0xFF24211C), c(0xFF1C1A16))
        else
            listOf(c(0xFFFBF7EE), c(0xFFF5EFE3)),
        if (dark) c(0xFFECE3D2) else c(0xFF29241E),
        c(if (dark) 0xFFA9C596 else 0xFF53703F),
        c(if (dark) 0xFFE7946A else 0xFFA64A22),
        c(if (dark) 0xFFE7946A else 0xFFA64A22),
        c(if (dark) 0xFFA3BAEA else 0xFF2F4C86),
        c(if (dark) 0xFF84CABF else 0xFF1D6A64),
        c(if (dark) 0xFFA3BAEA else 0xFF2F4C86),
        c(if (dark) 0xFFC5AEE3 else 0xFF6C4F8A),
        c(if (dark) 0xFF5A2D18 else 0xFFF4DCCD),
        c(if (dark) 0xFFF8D9C8 else 0xFF46190A),
        if (dark) Color(0x61E2BE50) else c(0xFFF3DB86),
        if (dark) Color(0x528CC478) else c(0xFFCFE4C2),
        if (dark) Color(0x5CE88C68) else c(0xFFF6C8B4),
        if (dark) Color(0x5782A5E6) else c(0xFFC9D9F2),
        NotebookSerif,
        c(if (dark) 0xFF1F4A45 else 0xFFD3E7E2),
        if (dark) c(0xFFECE3D2) else c(0xFF0A3632),
        if (dark) c(0xFF2A2620) else c(0xFFFFFDF8),
        c(if (dark) 0xFFECE3D2 else 0xFF29241E),
        c(if (dark) 0xFF3A352D else 0xFFDED3BF),
    )
}

/* ============================================================
 * Typography — 按 skin 的字体气质
 * ============================================================ */

fun skinTypography(skin: Skin): Typography {
    // Only NOTEBOOK switches the base family to the serif. For every other skin, base and
    // FontFamily.Default are the same family, so their display and headline styles use the default
    // face.
    val base = if (skin == Skin.NOTEBOOK) NotebookSerif else FontFamily.Default
    // This weight applies only to the three display styles. For example, BENTO gets Bold, so its
    // displayLarge matches the fixed Bold of the headline styles. EXPRESSIVE and GLASS fall into
    // else and get ExtraBold. Because of that else, a newly added skin would still compile here
    // and receive ExtraBold.
    val weightBold = when (skin) {
        Skin.BENTO -> FontWeight.Bold
        // NotebookSerif maps SemiBold, Bold, Normal, Medium and ExtraBold to one semibold file.
        // Notebook display and headline styles therefore use the same font file whichever weight
        // is requested here.
        Skin.NOTEBOOK -> FontWeight.SemiBold
        else -> FontWeight.ExtraBold
    }
    // The serif can reach only displayLarge through titleMedium. titleSmall and all body and label
    // styles are hard-coded to FontFamily.Default for every skin, so even in NOTEBOOK, running
    // text and labels use the default family. Sizes and line heights are the same for all skins;
    // only family and display weight vary. The body styles use taller line heights than the label
    // styles of the same size, for example 14.sp with 22.sp against 14.sp with 20.sp.
    return Typography(
        // === Display ===
        displayLarge = TextStyle(fontFamily = base, fontWeight = weightBold, fontSize = 57.sp, lineHeight = 64.sp, letterSpacing = (-0.25).sp),
        displayMedium = TextStyle(fontFamily = base, fontWeight = weightBold, fontSize = 45.sp, lineHeight = 52.sp, letterSpacing = 0.sp),
        displaySmall = TextStyle(fontFamily = base, fontWeight = weightBold, fontSize = 36.sp, lineHeight = 44.sp, letterSpacing = 0.sp),
        // === Headline ===
        headlineLarge = TextStyle(fontFamily = base, fontWeight = FontWeight.Bold, fontSize = 32.sp, lineHeight = 40.sp, letterSpacing = 0.sp),
        headlineMedium = TextStyle(fontFamily = base, fontWeight = FontWeight.Bold, fontSize = 28.sp, lineHeight = 36.sp, letterSpacing = 0.sp),
        headlineSmall = TextStyle(fontFamily = base, fontWeight = FontWeight.Bold, fontSize = 24.sp, lineHeight = 32.sp, letterSpacing = 0.sp),
        // === Title ===
        titleLarge = TextStyle(fontFamily = base, fontWeight = FontWeight.SemiBold, fontSize = 22.sp, lineHeight = 28.sp, letterSpacing = 0.sp),
        titleMedium = TextStyle(fontFamily = if (skin == Skin.NOTEBOOK) base else FontFamily.Default, fontWeight = FontWeight.SemiBold, fontSize = 16.sp, lineHeight = 24.sp, letterSpacing = 0.1.sp),
        titleSmall = TextStyle(fontFamily = FontFamily.Default, fontWeight = FontWeight.Medium, fontSize = 14.sp, lineHeight = 20.sp, letterSpacing = 0.1.sp),
        // === Body ===
        bodyLarge = TextStyle(fontFamily = FontFamily.Default, fontWeight = FontWeight.Normal, fontSize = 16.sp, lineHeight = 25.sp, letterSpacing = 0.15.sp),
        bodyMedium = TextStyle(fontFamily = FontFamily.Default, fontWeight = FontWeight.Normal, fontSize = 14.sp, lineHeight = 22.sp, letterSpacing = 0.15.sp),
        bodySmall = TextStyle(fontFamily = FontFamily.Default, fontWeight = FontWeight.Normal, fontSize = 12.sp, lineHeight = 18.sp, letterSpacing = 0.2.sp),
        // === Label ===
        labelLarge = TextStyle(fontFamily = FontFamily.Default, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, lineHeight = 20.sp, letterSpacing = 0.1.sp),
        labelMedium = TextStyle(fontFamily = FontFamily.Default, fontWeight = FontWeight.SemiBold, fontSize = 12.sp, lineHeight = 16.sp, letterSpacing = 0.3.sp),
        labelSmall = TextStyle(fontFamily = FontFamily.Default, fontWeight = FontWeight.Medium, fontSize = 11.sp, lineHeight = 16.sp, letterSpacing = 0.4.sp),
    )
}

/* ============================================================
 * Shapes — 每套皮肤圆角风格不同
 * ============================================================ */

fun skinShapes(skin: Skin): Shapes = when (skin) {
    // Radii grow from extraSmall to extraLarge in every skin. Here the 28.dp extraLarge equals the
    // corner size passed in the EXPRESSIVE tokens.
    Skin.EXPRESSIVE -> Shapes(
        extraSmall = RoundedCornerShape(8.dp),
        small = RoundedCornerShape(12.dp),
        medium = RoundedCornerShape(16.dp),
        large = RoundedCornerShape(24.dp),
        extraLarge = RoundedCornerShape(28.dp),
    )
    // Glass shares large (24.dp) and extraLarge (28.dp) with EXPRESSIVE but uses larger small and
    // medium radii. Its 24.dp large equals the corner size in the GLASS tokens.
    Skin.GLASS -> Shapes(
        extraSmall = RoundedCornerShape(10.dp),
        small = RoundedCornerShape(14.dp),
        medium = RoundedCornerShape(20.dp),
        large = RoundedCornerShape(24.dp),
        extraLarge = RoundedCornerShape(28.dp),
    )
    // Bento's 22.dp extraLarge equals the corner size in the BENTO tokens. Every level here is at
    // or below the EXPRESSIVE value for the same level.
    Skin.BENTO -> Shapes(
        extraSmall = RoundedCornerShape(8.dp),
        small = RoundedCornerShape(10.dp),
        medium = RoundedCornerShape(14.dp),
        large = RoundedCornerShape(18.dp),
        extraLarge = RoundedCornerShape(22.dp),
    )
    // Notebook has the smallest radius at every level, from 2.dp up to 14.dp. Its medium value of
    // 6.dp is the corner size passed in the NOTEBOOK tokens.
    Skin.NOTEBOOK -> Shapes(
        extraSmall = RoundedCornerShape(2.dp),
        small = RoundedCornerShape(4.dp),
        medium = RoundedCornerShape(6.dp),     // 纸质皮肤接近方正
        large = RoundedCornerShape(10.dp),
        extraLarge = RoundedCornerShape(14.dp),
    )
}
