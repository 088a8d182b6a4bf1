/*
 * Holds fixed composable icon lambdas for the forum screen, created once with the object so
 * callers reuse the same instances. Each lambda draws one Material icon with a Chinese content
 * description and reads no state.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Shared composable lambdas used by BbsScreen.
object ComposableSingletonsBbsScreenKt {
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = "刷新"
        )
    }

    internal val homeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Home,
            contentDescription = "论坛首页"
        )
    }

    /**
     * The AutoMirrored arrow flips in right-to-left layouts.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回"
        )
    }

    /**
     * Same Edit icon as the list screen's newPostIcon, but with a different spoken label.
     */
    internal val newPostIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Edit,
            contentDescription = "发新帖"
        )
    }
}
