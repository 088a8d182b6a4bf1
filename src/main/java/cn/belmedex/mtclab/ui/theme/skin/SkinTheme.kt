/*
 * Applies a chosen skin and light or dark mode to a Compose subtree and draws a full-screen
 * backdrop behind its content. MtcTheme builds the color scheme, tokens, typography and shapes for
 * the skin. It provides the tokens through LocalSkinTokens and wraps the content in MaterialTheme.
 * When root is true it also writes the skin and mode into SkinRuntime and makes the window's
 * system bars transparent. SkinBackdrop reads those tokens from LocalSkinTokens, so it must sit
 * inside a provider such as MtcTheme, and it picks a background layer by the tokens' surface style
 * before drawing its content.
 */
package cn.belmedex.mtclab.ui.theme.skin

import android.app.Activity
import android.graphics.Color as AndroidColor
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MotionScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.core.view.WindowCompat
import cn.belmedex.mtclab.R
import dev.chrisbanes.haze.HazeState

/**
 * Defaults to null, so readers must handle the case where no HazeState was provided; being static,
 * a new provided value recomposes the whole subtree under the provider.
 */
val LocalHazeState = staticCompositionLocalOf<HazeState?> { null }

@Composable
fun MtcTheme(
    skin: Skin,
    dark: Boolean,
    /** 为 true 时同步 SkinRuntime 并设置系统栏外观 */
    root: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Colors and tokens key on both skin and dark, so they rebuild when either changes; typography
    // and shapes key on skin alone and survive a dark-mode switch.
    val colors = remember(skin, dark) { skinColorScheme(skin, dark) }
    val tokens = remember(skin, dark) { skinTokens(skin, dark) }
    val expressive = skin == Skin.EXPRESSIVE
    // Only Skin.EXPRESSIVE gets expressive motion; every other skin falls back to the standard
    // scheme.
    val motionScheme = if (expressive) MotionScheme.expressive() else MotionScheme.standard()

    val typography = remember(skin) { skinTypography(skin) }
    val shapes = remember(skin) { skinShapes(skin) }

    // 同步全局运行时状态
    if (root) {
        // These writes run during composition on each recomposition of a root theme, not inside an
        // effect, so SkinRuntime holds the last composed values; nested themes with root = false
        // leave it untouched.
        SkinRuntime.skin = skin
        SkinRuntime.dark = dark
    }

    val view = LocalView.current
    // Edit mode has no real Activity window, so the system-bar setup is skipped there; SideEffect
    // reapplies it after every successful composition, which picks up a change of dark.
    if (root && !view.isInEditMode) {
        SideEffect {
            (view.context as? Activity)?.window?.let { window ->
                window.statusBarColor = AndroidColor.TRANSPARENT
                window.navigationBarColor = AndroidColor.TRANSPARENT
                // The contrast-enforcement setters only exist from API 29, so older devices skip
                // them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    window.isStatusBarContrastEnforced = false
                    window.isNavigationBarContrastEnforced = false
                }
                WindowCompat.getInsetsController(window, view).apply {
                    // A light appearance means dark bar icons, so a light theme (dark = false)
                    // gets dark icons and a dark theme gets light ones.
                    isAppearanceLightStatusBars = !dark
                    isAppearanceLightNavigationBars = !dark
                }
            }
        }
    }

    CompositionLocalProvider(LocalSkinTokens provides tokens, ) {
        MaterialTheme(
            colorScheme = colors,
            motionScheme = motionScheme,
            shapes = shapes,
            typography = typography,
            content = content
        )
    }
}

@Composable
fun SkinBackdrop(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit = {},
) {
    val tokens = LocalSkinTokens.current
    // fillMaxSize is appended after the caller's modifier, and children stack in order, so the
    // background layers are drawn beneath content().
    Box(modifier.fillMaxSize()) {
        when (tokens.surfaceStyle) {
            SurfaceStyle.GLASS -> {
                // The wallpaper is cropped to fill the screen and chosen by tokens.dark; a
                // gradient veil is then laid over it.
                Image(
                    painter = painterResource(
                        if (tokens.dark) R.drawable.skin_glass_wallpaper_dark
                        else R.drawable.skin_glass_wallpaper
                    ),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // The three colors spread evenly from top to bottom; each Long literal is narrowed
                // to Int so Color(Int) reads it as ARGB.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                (if (tokens.dark) listOf(
                                    0x6B050A18.toInt(), 0x38050A18.toInt(), 0x8C050A18.toInt(),
                                ) else listOf(
                                    0x4DFFFFFF.toInt(), 0x1AFFFFFF.toInt(), 0x57FFFFFF.toInt(),
                                )).map(::Color)
                            )
                        )
                )
            }
            SurfaceStyle.PAPER -> {
                // With no center given, the radial gradient starts at the box's center and reaches
                // the second color at a radius of 2200 pixels.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(
                            Brush.radialGradient(
                                (if (tokens.dark) listOf(
                                    0xFF24211C.toInt(), 0xFF1C1A16.toInt(),
                                ) else listOf(
                                    0xFFFBF7EE.toInt(), 0xFFF5EFE3.toInt(),
                                )).map(::Color),
                                radius = 2200f,
                            )
                        )
                )
            }
            SurfaceStyle.SOLID -> {
                // SOLID draws no image and fills with tokens.opaqueBackground alone.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(tokens.opaqueBackground)
                )
            }
        }
        // Drawn last in the same Box, the content sits above whichever background was chosen and
        // can use BoxScope alignment.
        content()
    }
}
