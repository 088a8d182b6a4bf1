package cn.belmedex.mtclab.labrec

import androidx.navigation.NavHostController

/**
 * 将 Compose 导航到 key 对应的文档：
 *   key >= 1000000000 为 pdf/{n}，负数为 sub/{n}，其余为 exp/{n}；导航时弹出 "empty" 页。
 */
internal fun navigateToKey(key: Int, nav: NavHostController) {
    val route = when {
        // Example: 1000000005 → pdf/5, -7 → sub/7, 42 → exp/42.
        key >= 1_000_000_000 -> "pdf/${key - 1_000_000_000}"
        key < 0 -> "sub/${-key}"
        else -> "exp/$key"
    }
    nav.navigate(route) { popUpTo("empty") { inclusive = true } }
}
