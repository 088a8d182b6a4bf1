/*
 * Renders the appearance settings screen, where the user picks a skin and a light/dark mode. The
 * screen reads `look` (the current skin and dark-mode choice) from `AppearanceViewModel`. Each tap
 * calls `setSkin` or `setDark`, and the next emitted `look` recomposes the screen with the new
 * selection marked. Skins are laid out as a manual grid of `SkinChoiceCard`s. Each card composes
 * `SkinMiniPreview` inside `MtcTheme` for that card's skin, so the thumbnail is styled by that
 * skin rather than by the one currently applied to the screen.
 */
package cn.belmedex.mtclab.ui.screens.profile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import cn.belmedex.mtclab.ui.shell.isTabletWidth
import cn.belmedex.mtclab.ui.theme.skin.NavStyle
import cn.belmedex.mtclab.ui.theme.skin.Skin
import cn.belmedex.mtclab.ui.theme.skin.LocalSkinTokens
import cn.belmedex.mtclab.ui.theme.skin.MtcTheme
import cn.belmedex.mtclab.ui.theme.skin.SkinAvatar
import cn.belmedex.mtclab.ui.theme.skin.SkinBackdrop
import cn.belmedex.mtclab.ui.theme.skin.SkinCard
import cn.belmedex.mtclab.ui.theme.skin.SkinProgressRing
import cn.belmedex.mtclab.ui.theme.skin.SkinSectionTitle

/**
 * The Material3 opt-in covers `TopAppBar` and the segmented buttons. `onBack` is only wired to the
 * navigation icon.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppearanceScreen(
    onBack: () -> Unit,
    model: AppearanceViewModel = hiltViewModel(),
) {
    // `collectAsState` with no initial value takes the current value of `look`, so the first frame
    // already shows the saved skin and mode, and every later emission recomposes.
    val look by model.look.collectAsState()
    // These are the tokens of the skin applied to the whole app. Only `tokens.dark` is read here,
    // so the previews follow the light/dark state the app is actually in.
    val tokens = LocalSkinTokens.current
    // Only this flag decides between the 2-column and 4-column grid.
    val wide = isTabletWidth()

    // The transparent scaffold and app bar colours let whatever is drawn behind this screen show
    // through. `testTagsAsResourceId` exposes the `skin_*` and `theme_*` tags below as resource
    // ids for UI automation.
    Scaffold(
        modifier = Modifier.semantics { testTagsAsResourceId = true },
        containerColor = Color.Transparent,
        topBar = {
            TopAppBar(
                title = { Text("外观风格") },
                navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
        ) {
            SkinSectionTitle("界面风格", modifier = Modifier.padding(top = 4.dp, bottom = 10.dp))
            // `cols` must match the spacer padding below, because both use the same value.
            val cols = if (wide) 4 else 2
            // 父级为非惰性 verticalScroll，用 chunked 手动两列/四列
            Skin.entries.chunked(cols).forEach { rowItems ->
                Row(Modifier.fillMaxWidth().padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Equal `weight(1f)` gives every card the same share of the row width.
                    rowItems.forEach { s ->
                        SkinChoiceCard(
                            skin = s,
                            selected = s == look.skin,
                            dark = tokens.dark,
                            modifier = Modifier.weight(1f),
                            onClick = { model.setSkin(s) },
                        )
                    }
                    // Pads a short last row with empty weighted spacers. With 2 columns and a
                    // final chunk of 1 skin, one spacer is added, so the lone card stays half
                    // width instead of stretching across the row.
                    repeat(cols - rowItems.size) { Spacer(Modifier.weight(1f)) }
                }
            }

            SkinSectionTitle("深浅色", modifier = Modifier.padding(top = 10.dp, bottom = 10.dp))
            // `null` means follow the system, `false` forces light and `true` forces dark. The
            // list order sets the segment order.
            val opts = listOf<Pair<Boolean?, String>>(null to "跟随系统", false to "浅色", true to "深色")
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                opts.forEachIndexed { i, (v, label) ->
                    val tag = when (v) { null -> "system"; false -> "light"; true -> "dark" }
                    SegmentedButton(
                        selected = look.darkMode == v,
                        onClick = { model.setDark(v) },
                        shape = SegmentedButtonDefaults.itemShape(i, opts.size),
                        modifier = Modifier.testTag("theme_$tag"),
                        label = { Text(label) },
                    )
                }
            }
        }
    }
}

/**
 * Draws one selectable skin tile: a 196dp live preview, then the title, English name and
 * description. Its outer styling uses the current app skin, not the previewed one.
 */
@Composable
private fun SkinChoiceCard(
    skin: Skin,
    selected: Boolean,
    dark: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val tokens = LocalSkinTokens.current
    Surface(
        onClick = onClick,
        modifier = modifier.testTag("skin_${skin.id}"),
        shape = RoundedCornerShape(tokens.cardRadius.coerceAtMost(22.dp).coerceAtLeast(10.dp)),
        color = tokens.card,
        border = BorderStroke(
            if (selected) 2.dp else 1.dp,
            if (selected) cs.primary else tokens.cardBorder.takeIf { it.alpha > 0f } ?: cs.outlineVariant,
        ),
    ) {
        Column(Modifier.padding(8.dp)) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(196.dp)
                    .clip(RoundedCornerShape(14.dp)),
            ) {
                // The preview reads all its styling from `LocalSkinTokens` and `MaterialTheme`.
                // Wrapping it in `MtcTheme` for this skin with the current dark flag is what makes
                // each tile look like its own skin.
                MtcTheme(skin, dark, false) { SkinMiniPreview() }
                // The check icon is declared after the preview, so it draws on top of it in the
                // top-end corner.
                if (selected) {
                    Icon(
                        Icons.Filled.CheckCircle,
                        contentDescription = "当前",
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(6.dp)
                            .size(24.dp)
                            .clip(RoundedCornerShape(50))
                            .background(cs.surface),
                        tint = cs.primary,
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(skin.title, color = cs.onSurface, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            // This is kept to a single line so the English names do not change tile heights.
            Text(skin.english, color = cs.onSurfaceVariant, fontSize = 11.sp, maxLines = 1)
            Spacer(Modifier.height(4.dp))
            // `minLines = 2` reserves two lines even for short descriptions, so cards in a row
            // only differ in height when one runs to three lines.
            Text(
                skin.desc,
                color = cs.onSurfaceVariant,
                fontSize = 12.sp,
                lineHeight = 17.sp,
                maxLines = 3,
                minLines = 2,
            )
        }
    }
}

/** 手机壳 mock：用当前 token 画一份首页缩略。 */
@Composable
fun SkinMiniPreview() {
    // Every number and label drawn here is fixed sample content. Only colours, fonts, radii and
    // the nav style come from the active tokens.
    val tk = LocalSkinTokens.current
    val cs = MaterialTheme.colorScheme
    SkinBackdrop {
        Column(Modifier.fillMaxSize().padding(8.dp)) {
            // topbar mock
            Row(verticalAlignment = Alignment.CenterVertically) {
                SkinAvatar("陈", size = 18.dp)
                Spacer(Modifier.width(5.dp))
                Text(
                    text = if (tk.isPaper) "今日" else "上午好",
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = tk.headingFont,
                    color = cs.onSurface,
                )
            }
            Spacer(Modifier.height(6.dp))
            // hero mock
            SkinCard(
                Modifier.fillMaxWidth(),
                radius = tk.cardRadius * 0.55f,
            ) {
                Row(
                    Modifier.padding(7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("未交", fontSize = 8.sp, color = cs.onSurfaceVariant)
                        Text(
                            "6 人",
                            fontSize = 15.sp,
                            fontWeight = FontWeight.ExtraBold,
                            color = tk.bad,
                            fontFamily = tk.headingFont,
                        )
                    }
                    // The ring is drawn three quarters full, with a centred label.
                    SkinProgressRing(0.75f, 34.dp, {
                        Text("18", fontSize = 8.sp, fontWeight = FontWeight.Bold, color = cs.onSurface)
                    })
                }
            }
            Spacer(Modifier.height(5.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                SkinCard(
                    Modifier.weight(1f).height(34.dp),
                    radius = tk.cardRadius * 0.45f,
                    color = if (tk.skin == Skin.EXPRESSIVE) cs.tertiaryContainer else null,
                ) {
                    Text(
                        "1,284",
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        color = cs.onSurface,
                        modifier = Modifier.padding(5.dp),
                    )
                }
                SkinCard(
                    Modifier.weight(1f).height(34.dp),
                    radius = tk.cardRadius * 0.45f,
                    color = if (tk.skin == Skin.EXPRESSIVE) tk.accent else null,
                ) {
                    Text(
                        "12",
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        color = cs.onSurface,
                        modifier = Modifier.padding(5.dp),
                    )
                }
            }
            // The weighted spacer takes the remaining height of the fixed 196dp box, pinning the
            // nav mock to the bottom.
            Spacer(Modifier.weight(1f))
            // nav mock：胶囊 vs 贴底
            val pill = tk.navStyle == NavStyle.FLOATING_PILL
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(if (pill) RoundedCornerShape(50.dp) else RoundedCornerShape(4.dp))
                    .background(if (pill) tk.card else cs.surfaceContainer)
                    .padding(horizontal = 6.dp, vertical = 5.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                // Five tab dots. Index 0 is drawn 16×8dp in primary as the active tab, and the
                // rest are 8×8dp in `onSurfaceVariant` at 35% alpha.
                repeat(5) { i ->
                    Box(
                        Modifier
                            .size(if (i == 0) 16.dp else 8.dp, 8.dp)
                            .clip(RoundedCornerShape(50))
                            .background(if (i == 0) cs.primary else cs.onSurfaceVariant.copy(alpha = 0.35f)),
                    )
                }
            }
        }
    }
}
