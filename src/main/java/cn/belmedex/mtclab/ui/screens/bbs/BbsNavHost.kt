/*
 * Registers every BBS route on a NavGraphBuilder and wraps most BBS screens in BbsScope, which
 * hands them a BbsNav callback set and a repository through composition locals instead of
 * constructor parameters. BbsScope builds those callbacks against the host NavHostController, and
 * a caller may pass an override that swaps some of them. The tablet list-detail layout uses this
 * so that selecting a post or closing it acts on the split pane rather than pushing or popping
 * routes. Each route gets its own Hilt view model and passes that model's repo into the scope,
 * while the web route calls BbsScreen directly with explicit lambdas.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import cn.belmedex.mtclab.bbs.BbsRepository
import cn.belmedex.mtclab.ui.shell.NestedDetailHost
import cn.belmedex.mtclab.ui.shell.TabletListDetail
import cn.belmedex.mtclab.ui.shell.isTabletWidth
import cn.belmedex.mtclab.ui.viewmodel.BbsComposeViewModel
import cn.belmedex.mtclab.ui.viewmodel.BbsDetailViewModel
import cn.belmedex.mtclab.ui.viewmodel.BbsDraftsViewModel
import cn.belmedex.mtclab.ui.viewmodel.BbsListViewModel
import cn.belmedex.mtclab.ui.viewmodel.BbsProfileViewModel
import cn.belmedex.mtclab.ui.viewmodel.BbsViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// BBS 内部导航：所有 bbs* 路由在此一处注册。

/** 在 BBS 图里层作用域内提供 [BbsNav] + repo，使所有 BBS 屏无需把回调穿过父屏。 */
@Composable
private fun BbsScope(
    controller: NavHostController,
    repository: BbsRepository,
    override: ((BbsNav) -> BbsNav)? = null,
    content: @Composable () -> Unit,
) {
    // Context, scope, view model and lifecycle owner are captured once by the remembered callbacks
    // below.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val model = hiltViewModel<BbsViewModel>()
    val owner = LocalLifecycleOwner.current
    // Keyed only on controller, so the BbsNav instance stays the same across recompositions and
    // its lambdas keep the values captured when it was first built.
    val baseNav = remember(controller) {
        BbsNav(
            back = {
                if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    controller.popBackStack()
                }
            },
            post = { id -> controller.navigate(BbsRoutes.post(id)) },
            user = { id -> controller.navigate(BbsRoutes.user(id)) { launchSingleTop = true } },
            compose = { id, kind -> controller.navigate(BbsRoutes.compose(id, kind)) },
            drafts = { controller.navigate("bbs-drafts") { launchSingleTop = true } },
            web = { path -> controller.navigate(BbsRoutes.web(path)) },
            chat = { id ->
                // On the main thread: navigate() must run there, whichever thread openDirect resumes on.
                scope.launch(Dispatchers.Main) {
                    // openDirect yields a chat id or null, and null is reported to the user as a
                    // toast instead of navigating.
                    val chatId = model.openDirect(id)
                    if (chatId != null) {
                        // launchSingleTop keeps a repeated request from stacking a second copy of
                        // the chat route on top of itself.
                        controller.navigate("chat/$chatId") { launchSingleTop = true }
                    } else {
                        Toast.makeText(context, "打开聊天失败，请稍后再试", Toast.LENGTH_SHORT).show()
                    }
                }
            },
        )
    }
    // With no override the base callbacks are used as they are, and a new override lambda rebuilds
    // the set.
    val nav = remember(baseNav, override) { override?.invoke(baseNav) ?: baseNav }

    // Every screen inside content reads its navigation and data source from these locals.
    CompositionLocalProvider(
        LocalBbsNav provides nav,
        LocalBbsRepo provides repository,
    ) {
        content()
    }
}

/** BBS 自有路由图。 */
fun NavGraphBuilder.bbsGraph(navController: NavHostController) {
    // Wide screens show the list and the selected post side by side, and narrow ones fall back to
    // plain route navigation.
    composable("bbs") {
        val model = hiltViewModel<BbsListViewModel>()
        if (isTabletWidth()) {
            // In the list pane the override replaces post with the pane's select callback, so
            // tapping a post fills the detail pane instead of pushing bbs-post.
            TabletListDetail(
                null,
                list = { _, select ->
                    val repo = model.repo
                    val override = remember(select) {
                        { nav: BbsNav ->
                            BbsNav(nav.back, select, nav.user, nav.compose, nav.drafts, nav.web, nav.chat, nav.search)
                        }
                    }
                    BbsScope(navController, repo, override) { BbsListScreen(model) }
                },
                detail = { selected, close ->
                    NestedDetailHost(argName = "id", id = selected) {
                        // Resolved inside NestedDetailHost, which is given the selected id as
                        // argument "id", the same name the bbs-post route declares.
                        val detailModel = hiltViewModel<BbsDetailViewModel>()
                        val repo = detailModel.repo
                        // Here back becomes the pane's close callback, so backing out of the
                        // detail empties the pane rather than popping the whole bbs destination.
                        val override = remember(close) {
                            { nav: BbsNav ->
                                BbsNav(close, nav.post, nav.user, nav.compose, nav.drafts, nav.web, nav.chat, nav.search)
                            }
                        }
                        BbsScope(navController, repo, override) { BbsDetailScreen(detailModel) }
                    }
                },
                emptyIcon = Icons.Outlined.Forum,
                emptyText = "选择一个帖子",
            )
        } else {
            // Phone layout uses the unmodified callbacks, so opening a post navigates to bbs-post.
            BbsScope(navController, model.repo) { BbsListScreen(model) }
        }
    }
    // The id must parse as an Int, and the detail view model reads it from this entry.
    composable(
        "bbs-post/{id}",
        arguments = listOf(navArgument("id") { type = NavType.IntType }),
    ) {
        val model = hiltViewModel<BbsDetailViewModel>()
        BbsScope(navController, model.repo) { BbsDetailScreen(model) }
    }
    // Both arguments are optional, so a bare bbs-compose opens with id 0 and kind "share".
    composable(
        "bbs-compose?id={id}&kind={kind}",
        arguments = listOf(
            navArgument("id") { type = NavType.IntType; defaultValue = 0 },
            navArgument("kind") { type = NavType.StringType; defaultValue = "share" },
        ),
    ) {
        val model = hiltViewModel<BbsComposeViewModel>()
        BbsScope(navController, model.repo) { BbsComposeScreen(model) }
    }
    // 用户主页。
    composable(
        "bbs-user/{uid}",
        arguments = listOf(navArgument("uid") { type = NavType.IntType }),
    ) {
        // The profile view model reads uid from this entry's arguments.
        val model = hiltViewModel<BbsProfileViewModel>()
        BbsScope(navController, model.repo) { BbsProfileScreen(model) }
    }
    // 草稿列表。
    composable("bbs-drafts") {
        // Reached through BbsNav.drafts, which uses launchSingleTop to avoid stacking duplicate
        // draft lists.
        val model = hiltViewModel<BbsDraftsViewModel>()
        BbsScope(navController, model.repo) { BbsDraftsScreen(model) }
    }
    // Path may be absent, in which case BbsScreen gets a null startPath, and each callback is
    // remembered per controller so it stays the same instance between recompositions.
    composable(
        "bbs-web?path={path}",
        arguments = listOf(navArgument("path") { type = NavType.StringType; nullable = true; defaultValue = null }),
    ) { entry ->
        val path = entry.arguments?.getString("path")
        // 打开指定聊天。
        val openChatStable = remember(navController) { { chatId: Int -> navController.navigate("chat/$chatId") { launchSingleTop = true } } }
        // 聊天列表。
        val openChatsStable = remember(navController) { { navController.navigate("chats") { launchSingleTop = true } } }
        // 可选先弹出当前页，再跳到给定路由。
        val navigateChainStable = remember(navController) { { route: String, popCurrent: Boolean -> if (popCurrent) navController.popBackStack(); navController.navigate(route) } }
        // Unlike BbsNav.back, onBack pops without checking the lifecycle state.
        BbsScreen(
            startPath = path,
            onBack = remember(navController) { { navController.popBackStack(); Unit } },
            onOpenChat = openChatStable,
            onOpenChatList = openChatsStable,
            onOpenNative = navigateChainStable,
        )
    }

}
