package cn.belmedex.mtclab.ui.shell

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteDefaults
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteType
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState

import cn.belmedex.mtclab.ui.theme.skin.LocalHazeState
import cn.belmedex.mtclab.ui.theme.skin.LocalSkinTokens
import cn.belmedex.mtclab.ui.theme.skin.NavStyle
import cn.belmedex.mtclab.ui.theme.skin.SkinBackdrop

import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect
import dev.chrisbanes.haze.hazeSource

/** 壳向页面提供的导航栏状态。 */
val LocalNavChrome = compositionLocalOf { NavChrome() }

@Composable
fun isTabletWidth(): Boolean {
    val c = LocalConfiguration.current
    return c.smallestScreenWidthDp >= 600
}

fun NavHostController.navigateTop(d: TopDest) {
    navigate(d.route) {
        popUpTo("home") { saveState = d != TopDest.HOME }
        launchSingleTop = true; restoreState = true
    }
}

/**
 * Skin-aware 顶层壳：用 Compose Navigation Suite。
 * - 窄屏 → NavigationBar；平板 → NavigationRail；登录页及窄屏上的全屏页（聊天/设置/详情…）→ None。
 * - glass 皮肤：Haze 全屏模糊 + 绘制 [SkinBackdrop] 作为渐变背底（玻璃 tab 栏才有内容可折射）。
 * - solid 皮肤：不模糊，用 M3 surfaceContainer 实色。
 */
@Composable
fun AppShell(
    navController: NavHostController,
    chatUnread: Int,
    content: @Composable () -> Unit,
) {
    val tokens = LocalSkinTokens.current
    val dark = tokens.dark
    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
    val isCompact = !isTabletWidth()

    val currentTop = TopDest.of(currentRoute)
    val atTopLevel = currentRoute in TopDest.entries.map { it.route }
    // 登录页不显示导航；平板上 rail 常驻，窄屏只在顶层页显示。
    val showChrome = currentRoute != null && currentRoute != "login" && currentRoute != "otp" &&
        (!isCompact || (atTopLevel && currentTop?.railOnly == false))
    val topDestinations = TopDest.entries.filter { !isCompact || !it.railOnly }

    val hazeState = remember { HazeState() }
    val chrome = NavChrome(
        atTopLevel && (!isCompact || currentTop?.railOnly == false),
        !isCompact,
    )

    val onSelect: (TopDest) -> Unit = remember(currentTop, currentRoute, navController) {
        { dest ->
            if (dest == currentTop && currentRoute != dest.route) {
                navController.popBackStack(dest.route, inclusive = false)
            } else {
                navController.navigateTop(dest)
            }
        }
    }

    CompositionLocalProvider(
        LocalHazeState provides hazeState,
        LocalNavChrome provides chrome,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .semantics { testTagsAsResourceId = true },
            contentAlignment = Alignment.TopStart,
        ) {
            // Haze 模糊目标：scaffold 之下的所有内容。glass 底图渐变也画在这里。
            // solid 皮肤下 hazeState 不会有消费者，无运行时代价。
            SkinBackdrop(Modifier.hazeSource(hazeState))

            // 浮岛皮肤只在窄屏上生效，平板仍走 rail。
            val floatingPill = tokens.navStyle == NavStyle.FLOATING_PILL && isCompact

            val cs = MaterialTheme.colorScheme
            val navSuiteColors = NavigationSuiteDefaults.colors(
                navigationBarContainerColor = when {
                    tokens.isGlass -> cs.surface
                    else -> if (tokens.isPaper) cs.surfaceContainerLow else cs.surfaceContainer
                },
                navigationRailContainerColor = when {
                    tokens.isGlass -> cs.surface.copy(alpha = if (dark) 0.55f else 0.5f)
                    else -> if (tokens.isPaper) cs.surfaceContainerLow else cs.surfaceContainer
                },
            )
            val primaryItemColors = NavigationSuiteDefaults.itemColors(
                // 选中项文字用 primary；glass 皮肤下图标和指示器也取 primary。
                navigationRailItemColors = androidx.compose.material3.NavigationRailItemDefaults.colors(
                    selectedIconColor = if (tokens.isGlass) cs.primary else cs.onPrimaryContainer,
                    selectedTextColor = cs.primary,
                    indicatorColor = if (tokens.isGlass) cs.primary.copy(alpha = 0.16f)
                                    else cs.primaryContainer,
                ),
            )

            // 壳列表已经包含了浮岛；对 NavigationSuite 请求 "None"，让其不再渲染自己
            // 的底部栏，避免和我们自绘的浮岛打架。NavigationRail 仍走 Suite。
            val suiteType = when {
                !showChrome -> NavigationSuiteType.None
                floatingPill -> NavigationSuiteType.None
                isCompact -> NavigationSuiteType.NavigationBar
                else -> NavigationSuiteType.NavigationRail
            }
            androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteScaffold(
                navigationSuiteItems = {
                    topDestinations.forEach { dest ->
                        val selected = dest == currentTop
                        item(
                            modifier = Modifier.testTag("nav_${dest.name.lowercase()}"),
                            selected = selected,
                            onClick = { onSelect(dest) },
                            icon = { NavIcon(dest, selected, if (dest == TopDest.CHATS) chatUnread else 0) },
                            label = { Text(dest.label) },
                            colors = primaryItemColors,
                        )
                    }
                },
                layoutType = suiteType,
                containerColor = Color.Transparent,
                contentColor = cs.onSurface,
                navigationSuiteColors = navSuiteColors,
            ) {
                // 浮岛模式下内容 Box 把 navigationBars inset 标记为已消费，这样内容里的
                // LazyColumn（chat/topics/...）不会再为同一段底部 inset 再 pad 一遍。
                // 窄屏浮岛：用 weight 给内容和浮岛留出空间。
                if (floatingPill && showChrome) {
                    Column(Modifier.fillMaxSize()) {
                        Box(
                            modifier = Modifier.weight(1f).fillMaxWidth()
                                .consumeWindowInsets(androidx.compose.foundation.layout.WindowInsets.navigationBars),
                        ) { content() }
                        FloatingPillBar(
                            items = topDestinations,
                            current = currentTop,
                            chatUnread = chatUnread,
                            haze = hazeState,
                            onSelect = onSelect,
                        )
                    }
                } else {
                    content()
                }
            }
        }
    }
}

@Composable
private fun NavIcon(dest: TopDest, on: Boolean, unread: Int) {
    BadgedBox(badge = {
        if (unread > 0) androidx.compose.material3.Badge {
            Text(if (unread > 99) "99+" else unread.toString())
        }
    }) {
        Icon(
            imageVector = if (on) dest.iconOn else dest.icon,
            contentDescription = null,
        )
    }
}

/**
 * 浮岛：手机上自绘的胶囊栏。替代 Suite 给出的矩形 NavigationBar。
 *
 * 浮岛是自定义的 Row，不是 NavigationSuiteScaffold——所以我们自己算 padding，
 * 以及自己处理无障碍语义。
 */
@Composable
private fun FloatingPillBar(
    items: List<TopDest>,
    current: TopDest?,
    chatUnread: Int,
    haze: HazeState,
    onSelect: (TopDest) -> Unit,
) {
    val tokens = LocalSkinTokens.current
    val cs = MaterialTheme.colorScheme
    val radius = RoundedCornerShape(30.dp)

    val base = Modifier
        .navigationBarsPadding()
        .padding(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 10.dp)
        .fillMaxWidth()
        .height(64.dp)
        .shadow(
            elevation = if (tokens.dark) 0.dp else 14.dp,
            shape = radius,
            ambientColor = Color(0x331C3A6E),
            spotColor = Color(0x331C3A6E),
        )
        .clip(radius)

    val modifier = when {
        tokens.isGlass -> base
            .hazeEffect(haze, HazeStyle(
                backgroundColor = tokens.opaqueBackground,
                tints = listOf(HazeTint(Color(if (tokens.dark) 0x8C141E36L else 0x99FFFFFFL))),
                blurRadius = 24.dp,
                noiseFactor = 0.05f,
                fallbackTint = HazeTint(Color(if (tokens.dark) 0xE0141E36L else 0xE0FFFFFFL)),
            ))
            .border(1.dp, tokens.cardBorder, radius)
        else -> base
            .background(tokens.card)
            .border(1.dp, tokens.cardBorder, radius)
    }.padding(horizontal = 6.dp)

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        items.forEach { dest ->
            val sel = dest == current
            val pillColor by animateColorAsState(
                targetValue = if (sel) {
                    if (tokens.isGlass) cs.primary.copy(alpha = 0.16f) else cs.primaryContainer
                } else Color.Transparent,
                label = "pill",
            )
            val contentColor = if (sel) {
                if (tokens.isGlass) cs.primary else cs.onPrimaryContainer
            } else cs.onSurfaceVariant
            val lift by animateDpAsState(
                targetValue = if (sel) (-1).dp else 0.dp,
                label = "lift",
            )
            val interaction = remember { MutableInteractionSource() }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .padding(vertical = 6.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .background(pillColor)
                    .clickable(
                        interactionSource = interaction,
                        indication = androidx.compose.material3.ripple(),
                        onClick = { onSelect(dest) },
                    )
                    .semantics {
                        role = Role.Tab
                        selected = sel
                        contentDescription = dest.label
                    }
                    .testTag("nav_${dest.name.lowercase()}"),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(modifier = Modifier.offset(y = lift)) {
                    BadgedBox(badge = {
                        if (dest == TopDest.CHATS && chatUnread > 0) {
                            Badge { Text(if (chatUnread > 99) "99+" else chatUnread.toString()) }
                        }
                    }) {
                        Icon(
                            imageVector = if (sel) dest.iconOn else dest.icon,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = contentColor,
                        )
                    }
                }
                Text(
                    text = dest.label,
                    color = contentColor,
                    fontSize = 11.sp,
                    fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}
