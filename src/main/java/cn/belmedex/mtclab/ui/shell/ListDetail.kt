/*
 * Lays out a tablet list/detail shell and a nested navigation host for detail content.
 * TabletListDetail forces a two-pane scaffold and keeps the selected id only as the navigator's
 * current destination key. That key flows down to the list slot for highlighting and to the detail
 * pane, which shows either the detail slot or an empty placeholder. List taps push Detail
 * destinations, and closing a detail navigates back. NestedDetailHost drives its own NavHost to a
 * per-id route whenever the id it is given changes.
 */
package cn.belmedex.mtclab.ui.shell

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfo
import androidx.compose.material3.adaptive.layout.AnimatedPane
import androidx.compose.material3.adaptive.layout.ListDetailPaneScaffold
import androidx.compose.material3.adaptive.layout.ListDetailPaneScaffoldRole
import androidx.compose.material3.adaptive.layout.calculatePaneScaffoldDirective
import androidx.compose.material3.adaptive.navigation.rememberListDetailPaneScaffoldNavigator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import cn.belmedex.mtclab.ui.theme.skin.LocalSkinTokens
import kotlinx.coroutines.launch

/**
 * 平板双栏。
 *
 * 左栏 = 列表，右栏 = 详情；选中项在右栏展示，未选中时右栏显示空态。
 *
 * @param initial 初始右栏 id（null 或 ≤ 0 = 空栏），只在首次组合时应用一次。
 * @param list 左栏列表渲染，[onSelect] 注入选中回调。
 * @param detail 右栏详情渲染，[onClose] 回退收起详情。
 * @param emptyIcon 右栏空态图标。
 * @param emptyText 右栏空态文案。
 */
@Composable
fun TabletListDetail(
    initial: Int?,
    list: @Composable (selectedId: Int?, onSelect: (Int) -> Unit) -> Unit,
    detail: @Composable (id: Int, onClose: () -> Unit) -> Unit,
    emptyIcon: ImageVector,
    emptyText: String,
) {
    val hinge = calculatePaneScaffoldDirective(currentWindowAdaptiveInfo())
    // 强制双栏展开：栏间无间隔，左栏首选宽 360dp
    val directive = hinge.copy(
        maxHorizontalPartitions = 2,
        horizontalPartitionSpacerSize = 0.dp,
        defaultPanePreferredWidth = 360.dp,
    )
    // The navigator's content key is the item id, so its back stack is the history of selected
    // items.
    val navigator = rememberListDetailPaneScaffoldNavigator<Int>(scaffoldDirective = directive)
    val scope = rememberCoroutineScope()
    // The flag is saveable so that it survives recreation, such as rotation. Without it, the
    // effect below would re-open the initial item after the user had moved on.
    var initialApplied by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        if (!initialApplied) {
            initialApplied = true
            // Ids of zero or below count as no selection: initial 0 leaves the detail pane empty,
            // while initial 5 opens item 5.
            if (initial != null && initial > 0) {
                navigator.navigateTo(ListDetailPaneScaffoldRole.Detail, initial)
            }
        }
    }
    // This is null until a destination exists. It is recomputed from navigator state on each
    // recomposition, so the list and detail panes always agree.
    val selectedId = navigator.currentDestination?.contentKey

    val tokens = LocalSkinTokens.current
    ListDetailPaneScaffold(
        directive = navigator.scaffoldDirective,
        value = navigator.scaffoldValue,
        listPane = {
            AnimatedPane {
                Row(modifier = Modifier.fillMaxSize()) {
                    Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                        // navigateTo is a suspend call, so the plain callback given to the list
                        // launches it in the composition's scope.
                        list(selectedId) { id -> scope.launch { navigator.navigateTo(ListDetailPaneScaffoldRole.Detail, id) } }
                    }
                    // The partition spacer is 0dp, so this divider is the only visual break
                    // between the list pane and the detail pane.
                    VerticalDivider(color = tokens.rule.copy(alpha = 0.7f))
                }
            }
        },
        detailPane = {
            AnimatedPane {
                val current = selectedId
                // This applies the same rule as for the initial id: null or an id of 0 or below
                // shows the empty state.
                if (current != null && current > 0) {
                    // 按 id 重建详情；onClose 回退收起右栏
                    key(current) {
                        // Closing navigates back one destination, which may be an earlier selected
                        // item rather than the empty state.
                        detail(current) { scope.launch { navigator.navigateBack() } }
                    }
                } else {
                    EmptyDetail(emptyIcon, emptyText)
                }
            }
        },
    )

    BackHandler(enabled = navigator.canNavigateBack() && directive.maxHorizontalPartitions < 2) {
        scope.launch { navigator.navigateBack() }
    }
}

/**
 * The placeholder fills the detail pane and centers a large outline-tinted icon above the caption.
 */
@Composable
private fun EmptyDetail(icon: ImageVector, text: String) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The content description is null, so the icon is left out of accessibility output and
            // the text below carries the meaning.
            Icon(icon, null, Modifier.size(56.dp), tint = MaterialTheme.colorScheme.outline)
            Spacer(Modifier.height(10.dp))
            Text(
                text,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * 嵌套导航宿主：嵌套 [NavHost]（start = "empty"，route "d/{argName}"），
 * [id] 变化时导航到对应详情路由，并把 "empty" 出栈。
 */
@Composable
fun NestedDetailHost(
    argName: String,
    id: Int,
    content: @Composable () -> Unit,
) {
    // This controller belongs only to this host and is separate from any outer navigation.
    val nested = rememberNavController()
    NavHost(
        navController = nested,
        startDestination = "empty",
    ) {
        // The start destination draws nothing. It exists only because NavHost needs a start route
        // before the first id is known.
        composable("empty") { }
        // The argument is typed as an integer, so "d/7" parses as 7. The content lambda does not
        // receive this argument.
        composable(
            "d/{$argName}",
            arguments = listOf(navArgument(argName) { type = NavType.IntType }),
        ) { content() }
    }
    // The effect is keyed on id, so it re-runs and replaces the stack each time the caller passes
    // a different id.
    LaunchedEffect(id) {
        // For id 7 this opens "d/7". Popping the whole nested graph inclusively removes the blank
        // start page and any earlier detail, so going back does not land on them.
        nested.navigate("d/$id") { popUpTo(nested.graph.id) { inclusive = true } }
    }
}
