package cn.belmedex.mtclab.wenxian

import androidx.compose.runtime.Composable
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

// Navigation host wiring the library list and the reader screen together.
@Composable
fun WenxianNativeHost(onBack: () -> Unit) {
    val nav = rememberNavController()
    NavHost(nav, startDestination = "lib") {
        // Back from the list exits this host through the caller's onBack.
        composable("lib") { WxLibraryScreen(onBack = onBack, onRead = { pid -> nav.navigate("read/$pid") }) }
        // pid is declared as Int, so only integer ids match this route; missing arguments fall
        // back to 0.
        composable("read/{pid}", arguments = listOf(navArgument("pid") { type = NavType.IntType })) { e ->
            WxReaderScreen(e.arguments?.getInt("pid") ?: 0, onBack = { nav.popBackStack() })
        }
    }
}
