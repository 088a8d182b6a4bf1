/*
 * Builds the app's single Compose navigation graph. It is a NavHost whose destinations each wrap
 * one screen and give it callbacks that push, pop or replace routes on the shared
 * NavHostController. Page enter and exit motion is picked from the current skin token. When a
 * screen must tell the screen below it to reload, it sets a boolean flag in the previous entry's
 * SavedStateHandle, and the receiving destination reads and then removes that flag. Most back
 * actions go through safePopBackStack so an empty stack falls back to Home, and on tablet widths
 * the chat routes render as a list and detail split through ChatTabletPanes.
 */
package cn.belmedex.mtclab.navigation

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.scaleIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.compose.NavHost
import androidx.navigation.navArgument
import cn.belmedex.mtclab.cal.CalScreen
import cn.belmedex.mtclab.labrec.LabRecNativeHost
import cn.belmedex.mtclab.ui.screens.ai.AiAssistantScreen
import cn.belmedex.mtclab.ui.screens.ai.LiteratureAssistantScreen
import cn.belmedex.mtclab.ui.screens.article.ArticleDetailScreen
import cn.belmedex.mtclab.ui.screens.article.ArticleListScreen
import cn.belmedex.mtclab.ui.screens.auth.LoginScreen
import cn.belmedex.mtclab.ui.screens.auth.OtpScreen
import cn.belmedex.mtclab.ui.screens.bbs.BbsLinkRouter
import cn.belmedex.mtclab.ui.screens.bbs.bbsGraph
import cn.belmedex.mtclab.ui.screens.chat.ChatListScreen
import cn.belmedex.mtclab.ui.screens.chat.ChatScreen
import cn.belmedex.mtclab.ui.screens.chat.ContactPickerScreen
import cn.belmedex.mtclab.ui.screens.experiment.ExperimentDetailScreen
import cn.belmedex.mtclab.ui.screens.experiment.ExperimentListScreen
import cn.belmedex.mtclab.ui.screens.home.HomeScreen
import cn.belmedex.mtclab.ui.screens.notice.NoticeListScreen
import cn.belmedex.mtclab.ui.screens.oss.OssUploadScreen
import cn.belmedex.mtclab.ui.screens.paper.PaperDetailScreen
import cn.belmedex.mtclab.ui.screens.paper.PaperEditScreen
import cn.belmedex.mtclab.ui.screens.paper.PaperListScreen
import cn.belmedex.mtclab.ui.screens.profile.AppearanceScreen
import cn.belmedex.mtclab.ui.screens.profile.AttendanceScreen
import cn.belmedex.mtclab.ui.screens.profile.PhoneScreen
import cn.belmedex.mtclab.ui.screens.profile.ProfileScreen
import cn.belmedex.mtclab.ui.screens.profile.SettingsScreen
import cn.belmedex.mtclab.ui.screens.sci.SciAiHubScreen
import cn.belmedex.mtclab.ui.screens.sci.WenxianScreen
import cn.belmedex.mtclab.ui.screens.task.TaskDetailScreen
import cn.belmedex.mtclab.ui.screens.task.TaskListScreen
import cn.belmedex.mtclab.ui.screens.team.TeamScreen
import cn.belmedex.mtclab.ui.screens.team.TeamStudentDetailScreen
import cn.belmedex.mtclab.ui.shell.isTabletWidth
import cn.belmedex.mtclab.ui.shell.TabletListDetail
import cn.belmedex.mtclab.ui.shell.NestedDetailHost
import cn.belmedex.mtclab.ui.theme.skin.Skin
import cn.belmedex.mtclab.ui.theme.skin.LocalSkinTokens
import cn.belmedex.mtclab.ui.viewmodel.ChatListViewModel

/**
 * Pops the current entry. popBackStack returns false when nothing could be popped, for example
 * when the current screen is the only entry, such as a start destination. In that case navigateUp
 * is tried, and if that also fails Home is pushed with launchSingleTop, so repeated presses do not
 * stack copies of Home. onLogout is not called from here, so a back press never ends the session.
 */
private fun NavHostController.safePopBackStack() {
    if (!popBackStack()) {
        // Nothing left to pop: try navigateUp(), and as a last resort
        // go to Home (no logout).
        if (!navigateUp()) {
            navigate(Screen.Home.route) { launchSingleTop = true }
        }
    }
}

/**
 * Hosts every top-level route. startDestination comes from the caller, so whichever route it names
 * becomes the root of the back stack, where safePopBackStack's fallback applies. onLogout is only
 * handed to ProfileScreen and the dark mode pair only to SettingsScreen; the graph keeps no state
 * of its own for them.
 */
@Composable
fun NavGraph(
    navController: NavHostController,
    startDestination: String,
    onLogout: () -> Unit,
    isDarkMode: Boolean = false,
    onDarkModeChange: (Boolean) -> Unit = {}
) {
    // Per-skin page enter/exit motion.
    val skin = LocalSkinTokens.current.skin
    // The when has no else branch, so each Skin value needs its own case here. Offsets are
    // fractions of the incoming page's size. For a 1080 px wide page, Notebook starts 90 px to the
    // right (1080 / 12) and Expressive starts 180 px to the right (1080 / 6). For a 2400 px tall
    // page, Bento starts 100 px lower (2400 / 24). Glass uses no offset and grows from 96% scale
    // instead.
    val pageEnter = when (skin) {
        // Glass: soft scale + fade
        Skin.GLASS -> fadeIn(tween(360)) + scaleIn(
            initialScale = 0.96f,
            animationSpec = tween(360),
        )
        // Bento: fade + slide from bottom
        Skin.BENTO -> fadeIn(tween(350)) + slideInVertically(
            initialOffsetY = { it / 24 },
            animationSpec = tween(350),
        )
        // Notebook: slow horizontal slide-in ("翻页"), ease-out so it lands flat
        Skin.NOTEBOOK -> fadeIn(tween(500)) + slideInHorizontally(
            initialOffsetX = { it / 12 },
            animationSpec = tween(
                durationMillis = 500,
                easing = CubicBezierEasing(0.2f, 0.75f, 0.2f, 1f),
            ),
        )
        // Expressive: spring horizontal slide + fade
        Skin.EXPRESSIVE -> slideInHorizontally(
            initialOffsetX = { it / 6 },
            animationSpec = spring(dampingRatio = 0.8f, stiffness = 380f),
        ) + fadeIn(tween(220))
    }
    // Glass exits a touch faster
    val pageExit = fadeOut(tween(if (skin == Skin.GLASS) 160 else 200))
    // The transitions are computed above and captured by these lambdas, so they follow the skin
    // read in the current composition. Forward navigation uses the skin motion, but a page
    // revealed by going back always uses a plain 220 ms fade. Forward and backward exits both
    // share pageExit.
    NavHost(
        navController = navController,
        startDestination = startDestination,
        enterTransition = { pageEnter },
        exitTransition = { pageExit },
        popEnterTransition = { fadeIn(tween(220)) },
        popExitTransition = { pageExit },
    ) {
        // Login is removed from the stack when OTP opens, so system back from OTP cannot reveal
        // the login form. OtpScreen's own onBack rebuilds Login explicitly instead.
        composable(Screen.Login.route) {
            // remember keyed on navController keeps one lambda instance across recompositions, so
            // the screen is not handed a new callback each time. Most callbacks in this graph
            // follow the same pattern.
            val onLogin = remember(navController) {
                {
                    navController.navigate(Screen.Otp.route) { popUpTo(Screen.Login.route) { inclusive = true } }
                }
            }
            LoginScreen(
                onLoginSuccess = onLogin,
            )
        }

        composable(Screen.Otp.route) {
            val onVerified = remember(navController) {
                {
                    // After verification OTP is popped too, so Home becomes the bottom of the
                    // stack and back from Home cannot return to either auth screen.
                    navController.navigate(Screen.Home.route) { popUpTo(Screen.Otp.route) { inclusive = true } }
                }
            }
            // Going back from OTP pushes a fresh Login while dropping OTP. Login was already
            // popped when OTP opened, so a plain pop would find nothing of it beneath.
            val onBack: () -> Unit = remember(navController) {
                { navController.navigate(Screen.Login.route) { popUpTo(Screen.Otp.route) { inclusive = true } } }
            }
            OtpScreen(
                onVerified = onVerified,
                onBack = onBack,
            )
        }

        // home_refresh is set on this entry by the Calendar and EventDetail back actions. It is
        // read and removed in the same composition, so one return causes a single true value and
        // later recompositions read false. The value read is still passed to HomeScreen as
        // refresh.
        composable(Screen.Home.route) { backStackEntry ->
            val shouldRefresh = backStackEntry.savedStateHandle.get<Boolean>("home_refresh") == true
            if (shouldRefresh) backStackEntry.savedStateHandle.remove<Boolean>("home_refresh")
            // hiltViewModel here is scoped to the Home back stack entry, so the unread count
            // stream lives while Home stays on the stack. collectAsState recomposes Home whenever
            // totalUnread changes.
            val chatVm: ChatListViewModel = hiltViewModel()
            val totalUnread = chatVm.state.collectAsState().value.totalUnread
            HomeScreen(
                onNavigateArticles = remember(navController) {
                    { navController.navigate(Screen.ArticleList.route) }
                },
                onNavigateExperiments = remember(navController) {
                    { navController.navigate(Screen.ExperimentList.route) }
                },
                onNavigateTasks = remember(navController) {
                    { navController.navigate(Screen.TaskList.route) }
                },
                onNavigateNotices = remember(navController) {
                    { navController.navigate(Screen.NoticeList.route) }
                },
                onNavigateProfile = remember(navController) {
                    { navController.navigate(Screen.Profile.route) }
                },
                onNavigateCalendar = remember(navController) {
                    { navController.navigate(Screen.Calendar.route) }
                },
                onNavigateTeam = remember(navController) {
                    { navController.navigate(Screen.Team.route) }
                },
                onNavigateAi = remember(navController) {
                    { navController.navigate(Screen.AIAssistant.route) }
                },
                onNavigateLiterature = remember(navController) {
                    { navController.navigate(Screen.LiteratureAssistant.route) }
                },
                onNavigateSciAi = remember(navController) {
                    { navController.navigate(Screen.SciAiHub.route) }
                },
                onNavigateWenxian = remember(navController) {
                    { navController.navigate(Screen.Wenxian.route) }
                },
                onNavigateLabRec = remember(navController) {
                    { navController.navigate(Screen.LabRec.route) }
                },
                onNavigateBbs = remember(navController) {
                    { navController.navigate(Screen.Bbs.createRoute()) }
                },
                onNavigateBbsPost = remember(navController) {
                    { id: String -> navController.navigate(Screen.Bbs.createRoute(id)) }
                },
                onNavigatePapers = remember(navController) {
                    { navController.navigate(Screen.PaperList.baseRoute()) }
                },
                onNavigateOssUpload = remember(navController) {
                    { navController.navigate(Screen.OssUpload.route) }
                },
                onClickArticle = remember(navController) {
                    { id: Int -> navController.navigate(Screen.ArticleDetail.createRoute(id)) }
                },
                onClickExperiment = remember(navController) {
                    { id: Int -> navController.navigate(Screen.ExperimentDetail.createRoute(id)) }
                },
                onClickTask = remember(navController) {
                    { id: Int -> navController.navigate(Screen.TaskDetail.createRoute(id)) }
                },
                onNavigateChats = remember(navController) {
                    { navController.navigate(Screen.ChatList.route) }
                },
                onClickCalendarEvent = remember(navController) {
                    { id: Int -> navController.navigate(Screen.EventDetail.createRoute(id)) }
                },
                totalUnread = totalUnread,
                refresh = shouldRefresh,
            )
        }
        // Personal messages
        composable(Screen.ChatList.route) {
            // 平板宽屏：会话列表 + 聊天详情分栏；手机：单窗格。
            if (isTabletWidth()) {
                // On tablet width the list and chat are shown side by side with nothing
                // preselected. The width check runs on each composition, so resizing can switch
                // between the two layouts.
                ChatTabletPanes(navController = navController, initial = null)
            } else {
                ChatListScreen(
                    onBack = remember(navController) { { navController.safePopBackStack() } },
                    onOpenChat = remember(navController) {
                        { id: Int ->
                            navController.navigate(Screen.Chat.createRoute(id)) {
                                // launchSingleTop prevents a second Chat entry from being pushed
                                // when the top of the stack is already the Chat destination, for
                                // example after a repeated tap.
                                launchSingleTop = true
                            }
                        }
                    },
                    onOpenContacts = remember(navController) {
                        { navController.navigate(Screen.ChatContacts.route) }
                    },
                )
            }
        }
        // 通讯录新建会话：选人后跳转到该会话。
        composable(Screen.ChatContacts.route) {
            // Reached from the chat list's contacts action, on both phone and tablet layouts.
            ContactPickerScreen(
                onBack = remember(navController) {
                    { navController.safePopBackStack() }
                },
                onOpenChat = remember(navController) {
                    { id: Int ->
                        navController.navigate(Screen.Chat.createRoute(id)) {
                            // 从返回栈移除通讯录页
                            popUpTo(Screen.ChatContacts.route) { inclusive = true }
                            // The contacts page is popped before Chat is pushed, so back from the
                            // new chat returns to the page that opened the picker, not to the
                            // picker itself.
                            launchSingleTop = true
                        }
                    }
                },
            )
        }
        // 平板宽屏：分栏并预选路由参数中的会话；手机：单窗格 ChatScreen。
        // 聊天中的 BBS 链接交给导航图处理。
        composable(
            route = Screen.Chat.route,
            arguments = listOf(navArgument("conv") { type = NavType.IntType }),
        ) { entry ->
            DisposableEffect(isTabletWidth()) {
                // BbsLinkRouter holds one handler at a time. This registration replaces any
                // earlier handler, and BBS links tapped in the chat push the BBS route for that
                // post id. The effect is keyed on the width check, so switching between phone and
                // tablet layouts disposes the handler and registers it again.
                BbsLinkRouter.setHandler { id ->
                    navController.navigate(Screen.Bbs.createRoute(id))
                }
                // Disposal sets the slot to null rather than restoring whatever handler was set
                // before.
                onDispose { BbsLinkRouter.setHandler(null) }
            }
            // On tablet, the route's conv argument preselects that conversation in the split view.
            // On phone, ChatScreen receives only a back action here.
            if (isTabletWidth()) {
                ChatTabletPanes(
                    navController = navController,
                    initial = entry.arguments?.getInt("conv"),
                )
            } else {
                ChatScreen(onBack = remember(navController) { { navController.safePopBackStack() } })
            }
        }
        // Leaf screens like this one only take a back action. It goes through safePopBackStack, so
        // reaching this screen as the only entry still leaves somewhere to go.
        composable(Screen.OssUpload.route) {
            OssUploadScreen(
                onBack = remember(navController) { { navController.safePopBackStack() } },
            )
        }
        composable(Screen.AIAssistant.route) {
            // Articles opened from the assistant push ArticleDetail on top of it, so back from the
            // article returns to the assistant.
            AiAssistantScreen(
                onBack = remember(navController) { { navController.safePopBackStack() } },
                onClickArticle = remember(navController) {
                    { id: Int -> navController.navigate(Screen.ArticleDetail.createRoute(id)) }
                },
            )
        }
        // Literature assistant
        composable(Screen.LiteratureAssistant.route) {
            LiteratureAssistantScreen(
                onBack = remember(navController) { { navController.safePopBackStack() } },
            )
        }
        // Community board (论坛)
        bbsGraph(navController)
        // LabRec — lab management
        composable(Screen.LabRec.route) {
            LabRecNativeHost(
                onBack = remember(navController) { { navController.safePopBackStack() } },
            )
        }
        // 文献精灵
        composable(Screen.Wenxian.route) {
            WenxianScreen(
                onBack = remember(navController) { { navController.safePopBackStack() } },
            )
        }
        // 文献智能助手 hub
        composable(Screen.SciAiHub.route) {
            SciAiHubScreen(
                onBack = remember(navController) { { navController.safePopBackStack() } },
            )
        }
        // Papers. Optional author/journal query args.
        composable(
            route = Screen.PaperList.route,
            arguments = listOf(
                navArgument("authorId") { type = NavType.StringType; nullable = true; defaultValue = null },
                navArgument("authorName") { type = NavType.StringType; nullable = true; defaultValue = null },
                navArgument("journal") { type = NavType.StringType; nullable = true; defaultValue = null },
            ),
        ) { entry ->
            val authorId = entry.arguments?.getString("authorId")?.toIntOrNull()
            // authorId is declared as a nullable string argument and parsed to Int above, so an
            // absent or non-numeric value becomes null. With all three values null the screen gets
            // no author or journal, as when it is opened through baseRoute from Home.
            val authorName = entry.arguments?.getString("authorName")
            val journal = entry.arguments?.getString("journal")
            // paper_refresh is set on this entry by PaperDetail's back action and PaperEdit's
            // onSaved. It is removed as soon as it is read, and onRefreshConsumed removes it
            // again. The second removal has no effect once the key is gone.
            val refresh = entry.savedStateHandle.get<Boolean>("paper_refresh") == true
            if (refresh) entry.savedStateHandle.remove<Boolean>("paper_refresh")
            PaperListScreen(
                onBack = remember(navController) { { navController.safePopBackStack() } },
                onOpenPaper = remember(navController) {
                    { id: Int -> navController.navigate(Screen.PaperDetail.createRoute(id)) }
                },
                onCreatePaper = remember(navController) {
                    { navController.navigate(Screen.PaperEdit.addRoute()) }
                },
                authorId = authorId,
                authorName = authorName,
                journal = journal,
                refresh = refresh,
                onRefreshConsumed = { entry.savedStateHandle.remove<Boolean>("paper_refresh") },
            )
        }
        composable(
            route = Screen.PaperDetail.route,
            arguments = listOf(navArgument("id") { type = NavType.IntType }),
        ) { entry ->
            val id = entry.arguments?.getInt("id") ?: 0
            // If the arguments bundle is missing, the id falls back to 0, so PaperDetailScreen
            // receives 0.
            PaperDetailScreen(
                paperId = id,
                onBack = remember(navController) {
                    // Signal the list to refresh on return.
                    {
                        // The flag is written on the entry below before popping. After the pop,
                        // previousBackStackEntry would point one level further down. Only the
                        // PaperList destination reads paper_refresh, and onOpenAuthor can push
                        // extra PaperList entries, so the nearest list below is the one that
                        // refreshes.
                        navController.previousBackStackEntry?.savedStateHandle?.set("paper_refresh", true)
                        navController.safePopBackStack()
                    }
                },
                onEdit = remember(navController) { { openId: Int -> navController.navigate(Screen.PaperEdit.editRoute(openId)) } },
                onOpenAuthor = remember(navController) {
                    { aid: Int, aname: String -> navController.navigate(Screen.PaperList.authorRoute(aid, aname)) }
                },
            )
        }
        // editId is a nullable string parsed to Int, so a missing or non-numeric value gives null,
        // while editRoute from PaperDetail carries the paper id.
        composable(
            route = Screen.PaperEdit.route,
            arguments = listOf(navArgument("editId") { type = NavType.StringType; nullable = true; defaultValue = null }),
        ) { entry ->
            val editId = entry.arguments?.getString("editId")?.toIntOrNull()
            // onSaved writes paper_refresh on the entry below and then pops. When that entry is a
            // PaperList, the list refreshes on return; any other destination below leaves the flag
            // unread.
            PaperEditScreen(
                onBack = remember(navController) { { navController.safePopBackStack() } },
                onSaved = remember(navController) {
                    { navController.previousBackStackEntry?.savedStateHandle?.set("paper_refresh", true); navController.safePopBackStack() }
                },
                editId = editId,
            )
        }
        composable(Screen.ArticleList.route) {
            ArticleListScreen(
                onClickArticle = remember(navController) {
                    { id: Int -> navController.navigate(Screen.ArticleDetail.createRoute(id)) }
                },
                onBack = remember(navController) { { navController.safePopBackStack() } },
            )
        }
        // The article, experiment, task and team student detail destinations all declare an Int id
        // and fall back to 0 when the arguments bundle is missing.
        composable(
            route = Screen.ArticleDetail.route,
            arguments = listOf(navArgument("id") { type = NavType.IntType }),
        ) { entry ->
            val id = entry.arguments?.getInt("id") ?: 0
            ArticleDetailScreen(
                articleId = id,
                onBack = remember(navController) { { navController.safePopBackStack() } },
            )
        }
        composable(Screen.ExperimentList.route) {
            ExperimentListScreen(
                onClickExperiment = remember(navController) {
                    { id: Int -> navController.navigate(Screen.ExperimentDetail.createRoute(id)) }
                },
                onBack = remember(navController) { { navController.safePopBackStack() } },
            )
        }
        composable(
            route = Screen.ExperimentDetail.route,
            arguments = listOf(navArgument("id") { type = NavType.IntType }),
        ) { entry ->
            val id = entry.arguments?.getInt("id") ?: 0
            ExperimentDetailScreen(
                experimentId = id,
                onBack = remember(navController) { { navController.safePopBackStack() } },
            )
        }
        // Task and experiment lists are reachable from both Home and Profile. Each call pushes a
        // new entry, even when the same list already sits lower in the stack.
        composable(Screen.TaskList.route) {
            TaskListScreen(
                onClickTask = remember(navController) {
                    { id: Int -> navController.navigate(Screen.TaskDetail.createRoute(id)) }
                },
                onBack = remember(navController) { { navController.safePopBackStack() } },
            )
        }
        composable(
            route = Screen.TaskDetail.route,
            arguments = listOf(navArgument("id") { type = NavType.IntType }),
        ) { entry ->
            val id = entry.arguments?.getInt("id") ?: 0
            TaskDetailScreen(
                taskId = id,
                onBack = remember(navController) { { navController.safePopBackStack() } },
            )
        }
        // Notices — list only (no detail route).
        composable(Screen.NoticeList.route) {
            NoticeListScreen(
                onBack = remember(navController) { { navController.safePopBackStack() } },
            )
        }
        // Calendar
        composable(Screen.Calendar.route) {
            // Leaving the calendar marks the entry below with home_refresh before popping. Only
            // the Home destination reads that key, so it takes effect when Calendar was opened
            // from Home.
            CalScreen(
                onBack = remember(navController) {
                    // Signal home to refresh on return.
                    {
                        navController.previousBackStackEntry?.savedStateHandle?.set("home_refresh", true)
                        navController.safePopBackStack()
                    }
                },
            )
        }
        // Event detail; signals a home refresh on return.
        composable(
            route = Screen.EventDetail.route,
            arguments = listOf(navArgument("id") { type = NavType.IntType }),
        ) { entry ->
            val id = entry.arguments?.getInt("id") ?: 0
            // EventDetail reuses the calendar screen with openEventId set, reached from Home's
            // calendar event callback. A missing id becomes 0.
            CalScreen(
                onBack = remember(navController) {
                    {
                        navController.previousBackStackEntry?.savedStateHandle?.set("home_refresh", true)
                        navController.safePopBackStack()
                    }
                },
                openEventId = id,
            )
        }
        // Team
        composable(Screen.Team.route) {
            // Each student tap pushes a TeamStudentDetail entry that carries the student id as an
            // Int route argument.
            TeamScreen(
                onBack = remember(navController) { { navController.safePopBackStack() } },
                onOpenStudent = remember(navController) {
                    { id: Int -> navController.navigate(Screen.TeamStudentDetail.createRoute(id)) }
                },
            )
        }
        composable(
            route = Screen.TeamStudentDetail.route,
            arguments = listOf(navArgument("id") { type = NavType.IntType }),
        ) { entry ->
            val id = entry.arguments?.getInt("id") ?: 0
            TeamStudentDetailScreen(
                studentId = id,
                onBack = remember(navController) { { navController.safePopBackStack() } },
            )
        }
        composable(Screen.Profile.route) {
            // Phone and Appearance use launchSingleTop, so a double tap cannot push two copies of
            // them. The other profile links push a new entry on every call. onLogout is passed
            // straight through, and the graph itself does not pop or clear anything on logout.
            ProfileScreen(
                onNavigateToSettings = remember(navController) {
                    { navController.navigate(Screen.Settings.route) }
                },
                onNavigateToExperiments = remember(navController) {
                    { navController.navigate(Screen.ExperimentList.route) }
                },
                onNavigateToTasks = remember(navController) {
                    { navController.navigate(Screen.TaskList.route) }
                },
                onNavigateToAttendance = remember(navController) {
                    { navController.navigate(Screen.Attendance.route) }
                },
                onNavigateToArticles = remember(navController) {
                    { navController.navigate(Screen.ArticleList.route) }
                },
                onNavigateToPhone = remember(navController) {
                    { navController.navigate(Screen.Phone.route) { launchSingleTop = true } }
                },
                onNavigateToAppearance = remember(navController) {
                    { navController.navigate(Screen.Appearance.route) { launchSingleTop = true } }
                },
                onLogout = onLogout,
                onBack = remember(navController) { { navController.safePopBackStack() } },
            )
        }
        composable(Screen.Appearance.route) {
            AppearanceScreen(onBack = remember(navController) { { navController.safePopBackStack() } })
        }
        composable(Screen.Phone.route) {
            PhoneScreen(onBack = remember(navController) { { navController.safePopBackStack() } })
        }
        composable(Screen.Attendance.route) {
            AttendanceScreen(
                onBack = remember(navController) { { navController.safePopBackStack() } },
            )
        }
        composable(Screen.Settings.route) {
            // Dark mode is not stored in the graph. The current value and its setter both come
            // from NavGraph's caller.
            SettingsScreen(
                onBack = remember(navController) { { navController.safePopBackStack() } },
                isDarkMode = isDarkMode,
                onDarkModeChange = onDarkModeChange,
            )
        }
    }
}

/**
 * 平板宽屏下的会话列表 + 聊天详情分栏；[initial] 为预选的会话 id。
 */
@Composable
private fun ChatTabletPanes(
    navController: NavHostController,
    initial: Int?,
) {
    // The list slot ignores its first parameter and forwards select as onOpenChat, so tapping a
    // conversation changes the detail pane here instead of pushing a Chat route. The contacts
    // action still navigates, and the picker then pushes a Chat route, which on tablet renders
    // this split again with that conversation preselected. The Forum icon and prompt text are
    // passed positionally after the two slots.
    TabletListDetail(
        initial = initial,
        list = { _, select ->
            ChatListScreen(
                onBack = remember(navController) { { navController.safePopBackStack() } },
                onOpenChat = select,
                onOpenContacts = remember(navController) {
                    { navController.navigate(Screen.ChatContacts.route) }
                },
            )
        },
        detail = { id, close ->
            // 聊天中的 BBS 链接交给导航图处理。
            DisposableEffect(Unit) {
                // The detail pane registers its own BBS handler each time it enters composition,
                // keyed on Unit, and clears the shared slot on disposal. When the Chat route's
                // effect is also active, the handler set last is the one in use.
                BbsLinkRouter.setHandler { postId ->
                    navController.navigate(Screen.Bbs.createRoute(postId))
                }
                onDispose { BbsLinkRouter.setHandler(null) }
            }
            NestedDetailHost("conv", id) {
                // ChatScreen's back action is the close callback supplied by TabletListDetail, not
                // a navigation pop. In the split layout, back from the chat therefore leaves the
                // navigation stack as it is.
                ChatScreen(onBack = close)
            }
        },
        Icons.Outlined.Forum,
        "选择一个会话",
    )
}
