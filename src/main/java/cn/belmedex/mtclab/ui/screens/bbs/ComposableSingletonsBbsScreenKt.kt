package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Shared composable lambdas used by BbsScreen.
object `ComposableSingletons$BbsScreenKt` {
    /**
     * Each val is created once with the object and then reused, so callers get the same lambda
     * instance on every recomposition.
     */
    internal val `lambda$_1600829279`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = "刷新"
        )
    }

    internal val `lambda$_1651288919`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Home,
            contentDescription = "论坛首页"
        )
    }

    /**
     * This is a separate instance from the back icon used by the list screen, so editing one
     * leaves the other unchanged. AutoMirrored flips the arrow in right-to-left layouts.
     */
    internal val `lambda$_1396882826`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回"
        )
    }

    internal val `lambda$1141050656`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Edit,
            contentDescription = "发新帖"
        )
    }
}
