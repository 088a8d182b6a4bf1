/*
 * Root composable that ties login state, the chat repo and service, self-update checks and dark
 * mode to one NavController shared by AppShell and NavGraph, whose stack starts at Login. Several
 * LaunchedEffects watch auth, pending 2FA, a pending test route and a pending chat, and each one
 * navigates only when its own conditions hold. Logout and the dropped-session fallback do the same
 * teardown: clear the phone draft, stop the chat service and repo, then reset the stack to Login
 * with popUpTo(0).
 */
package cn.belmedex.mtclab

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import cn.belmedex.mtclab.data.repository.DataStoreRepository
import cn.belmedex.mtclab.navigation.NavGraph
import cn.belmedex.mtclab.navigation.Screen
import cn.belmedex.mtclab.ui.shell.AppShell
import cn.belmedex.mtclab.ui.viewmodel.AuthViewModel
import cn.belmedex.mtclab.ui.viewmodel.PhoneBindDraft
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * 应用根 Composable：AppShell 外壳包住 NavGraph，登录状态（auth / pending2faUserId）驱动
 * 登录页、Otp 页与主页之间的导航；登出时从根跳回登录。
 */
@Composable
fun MTCLabApp(
    authViewModel: AuthViewModel = hiltViewModel(),
    dataStoreRepository: DataStoreRepository
) {
    val auth by authViewModel.isLoggedIn.collectAsState(initial = false)
    // A null initial value means no 2FA step is pending, so the Otp branch below cannot fire
    // before the flow emits.
    val pending2fa by authViewModel.pending2faUserId.collectAsState(initial = null)
    val systemInDarkTheme = androidx.compose.foundation.isSystemInDarkTheme()
    val storedDark by dataStoreRepository.isDarkMode.collectAsState(initial = null)
    // A null stored value means the user never chose a theme, so the system setting applies; for
    // example, stored null with a dark system gives dark, while stored false always gives light.
    val isDarkMode = storedDark ?: systemInDarkTheme
    val scope = rememberCoroutineScope()

    // 同一个 NavController 交给 AppShell 与 NavGraph 共用
    val bottomNavController = androidx.navigation.compose.rememberNavController()
    // The permission launcher captures this context and starts ChatService in its callback without
    // reading the granted flag, so the service runs even if permission is denied.
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // 聊天 ViewModel: 其 repo 随登录态启停
    val chatVm: cn.belmedex.mtclab.ui.viewmodel.ChatListViewModel = androidx.hilt.navigation.compose.hiltViewModel()
    // 待打开的会话: 登录后直接打开对应聊天页
    val pendingChatOpen by chatVm.repo.pendingOpen.collectAsState()
    // 未读汇总传给 AppShell
    val chatState by chatVm.state.collectAsState()
    // API33+ 先申请通知权限, 无论结果如何再启动聊天服务
    val notifPermLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
    ) { cn.belmedex.mtclab.chat.ChatService.start(ctx) }

    // 全屏 Box: AppShell 包住 NavGraph, 其上叠加全局弹窗
    androidx.compose.foundation.layout.Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = androidx.compose.ui.Alignment.TopStart,
    ) {
        AppShell(
            navController = bottomNavController,
            chatUnread = chatState.totalUnread,
        ){
            NavGraph(
                navController = bottomNavController,
                startDestination = Screen.Login.route,
                isDarkMode = isDarkMode,
                onLogout = {
                    // 登出: 清掉手机号页草稿, 停聊天服务与 repo, 再回到登录页
                    PhoneBindDraft.clear(ctx)
                    cn.belmedex.mtclab.chat.ChatService.stop(ctx)
                    chatVm.repo.stop()
                    authViewModel.logout()
                    bottomNavController.navigate(Screen.Login.route) { popUpTo(0) { inclusive = true } }
                },
                onDarkModeChange = { dark ->
                    scope.launch { dataStoreRepository.setDarkMode(dark) }
                },
            )
        }
        // 自更新弹窗: 全局 overlay, 任意页都能触发
        cn.belmedex.mtclab.update.UpdateDialog()
        // 二维码扫码登录: 全局 overlay, 传入当前登录态
        cn.belmedex.mtclab.qr.QrLoginHost(api = chatVm.repo.api, isLoggedIn = auth)
    }

    // 启动约 3s 后静默检查新版
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once while MTCLabApp stays in composition and waits a fixed
        // 3000 ms before checking.
        kotlinx.coroutines.delay(3000)
        cn.belmedex.mtclab.update.AppUpdater.autoCheck(ctx)
    }

    // 登录后启动聊天 repo, 并启动聊天服务 (API33+ 先申请通知权限)
    LaunchedEffect(auth) {
        if (auth) {
            chatVm.repo.start()
            // On API 33 and above the service start moves into the permission callback; below 33
            // no runtime permission is requested and the service starts at once.
            if (android.os.Build.VERSION.SDK_INT >= 33) notifPermLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            else cn.belmedex.mtclab.chat.ChatService.start(ctx)
        }
    }

    // 登录后等 Home 入栈再跳到手机号页。仅「真正刚登录」这一次生效——否则每次回到
    // Home 都被拽回 Phone。用持久化一次性标记 [PhoneBindDraft.shouldResumeOnce]
    // 区分新登录与恢复会话；登出时调用 [PhoneBindDraft.clear]。
    LaunchedEffect(auth) {
        if (!auth) return@LaunchedEffect
        // Continues only when PhoneBindDraft.shouldResumeOnce returns true, which tells a fresh
        // login apart from a restored session.
        if (!PhoneBindDraft.shouldResumeOnce(ctx)) return@LaunchedEffect  // 非刚登录/已处理 → 保持现状
        // 主页入栈后再跳；超时跳过防悬空
        kotlinx.coroutines.withTimeoutOrNull(10_000) {
            // first returns a non-null entry, so the Elvis return is reached only when the 10 s
            // timeout expires without Home on the stack.
            bottomNavController.currentBackStackEntryFlow.first { it.destination.route == Screen.Home.route }
        } ?: return@LaunchedEffect
        bottomNavController.navigate(Screen.Phone.route) { launchSingleTop = true }
    }

    // 登录态掉线兜底: 当前不在 Login/Otp 时清掉草稿、停聊天, 回到登录页并清空返回栈
    val authChanges by remember(authViewModel) { authViewModel.isLoggedIn.map { it } }.collectAsState(initial = null)
    // authChanges starts as null, so only an emitted false triggers the teardown, not the first
    // composition.
    LaunchedEffect(authChanges) {
        if (authChanges == false) {
            val cur = bottomNavController.currentBackStackEntry?.destination?.route
            // A null route means the graph has no entry yet; Login and Otp are skipped because the
            // user is already where a logged-out user belongs.
            if (cur != null && cur != Screen.Login.route && cur != Screen.Otp.route) {
                PhoneBindDraft.clear(ctx)
                cn.belmedex.mtclab.chat.ChatService.stop(ctx)
                chatVm.repo.stop()
                bottomNavController.navigate(Screen.Login.route) { popUpTo(0) { inclusive = true } }
            }
        }
    }

    // 路由测试跳转：登录态下先等 Home 入栈（最多 6s），再等离开 Login/Otp 后把待跳路由压栈，
    // 避免目标页被 Home 压在下面。
    val testPending by cn.belmedex.mtclab.ui.shell.TestRouteBus.pending.collectAsState()
    LaunchedEffect(auth, testPending) {
        val route = testPending ?: return@LaunchedEffect
        if (!auth) return@LaunchedEffect
        // The timeout result is ignored, so after 6 s without Home the code goes on to the next
        // wait anyway.
        kotlinx.coroutines.withTimeoutOrNull(6000) {
            bottomNavController.currentBackStackEntryFlow.first { it.destination.route == cn.belmedex.mtclab.navigation.Screen.Home.route }
        }
        // 等到了非登录/Otp 页再 push
        bottomNavController.currentBackStackEntryFlow.first {
            val r = it.destination.route
            r != null && r != cn.belmedex.mtclab.navigation.Screen.Login.route && r != cn.belmedex.mtclab.navigation.Screen.Otp.route
        }
        // The bus is cleared before navigating, so when the key changes the restarted effect sees
        // null and returns at once.
        cn.belmedex.mtclab.ui.shell.TestRouteBus.pending.value = null
        // 命中顶层页时弹回 Home (目标是 Home 本身则连 Home 一起弹), 否则直接压栈
        val topDest = cn.belmedex.mtclab.ui.shell.TopDest.entries.firstOrNull { it.route == route }
        if (topDest != null) {
            bottomNavController.navigate(route) {
                // For a top-level target the stack is cut back to Home. If the target is Home
                // itself, that Home entry is popped too, so Home is replaced rather than stacked;
                // any other top-level page sits directly above Home.
                popUpTo(cn.belmedex.mtclab.navigation.Screen.Home.route) { inclusive = topDest == cn.belmedex.mtclab.ui.shell.TopDest.HOME }
                launchSingleTop = true
            }
        } else {
            bottomNavController.navigate(route) { launchSingleTop = true }
        }
    }

    // 待打开会话：登录态下打开对应聊天页
    LaunchedEffect(auth, pendingChatOpen) {
        // This follows the same wait-then-clear pattern as the test route, but has no Home wait
        // and no timeout.
        val directUserId = pendingChatOpen ?: return@LaunchedEffect
        if (!auth) return@LaunchedEffect
        // 等离开登录/Otp 页后再推聊天页，避免栈顺序颠倒
        bottomNavController.currentBackStackEntryFlow.first {
            val r = it.destination.route
            r != null && r != cn.belmedex.mtclab.navigation.Screen.Login.route && r != cn.belmedex.mtclab.navigation.Screen.Otp.route
        }
        chatVm.repo.pendingOpen.value = null
        bottomNavController.navigate(cn.belmedex.mtclab.navigation.Screen.Chat.createRoute(directUserId)) { launchSingleTop = true }
    }

    // 仅在 Login/Otp（或尚无当前页）时跳：已登录跳 Home，待 2FA 跳 Otp
    LaunchedEffect(auth, pending2fa) {
        val cur = bottomNavController.currentBackStackEntry?.destination?.route
        // Runs only when the current route is Login, Otp or null, so later changes of auth or
        // pending2fa never pull the user away from an inner page.
        if (cur != null && cur != Screen.Login.route && cur != Screen.Otp.route) return@LaunchedEffect
        when {
            auth -> bottomNavController.navigate(Screen.Home.route) {
                // Clears the whole stack (Login or Otp), so Back from Home does not return to either.
                popUpTo(0) { inclusive = true }
            }
            // auth is checked first, so a logged-in state wins over a pending 2FA id; going to Otp
            // replaces Login, and being on Otp already avoids a duplicate push.
            pending2fa != null && cur != Screen.Otp.route -> bottomNavController.navigate(Screen.Otp.route) {
                popUpTo(Screen.Login.route) { inclusive = true }
            }
            else -> Unit
        }
    }
}
