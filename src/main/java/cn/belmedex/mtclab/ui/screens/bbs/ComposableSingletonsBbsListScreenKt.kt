/*
 * Holds fixed composable lambdas for the forum list screen's icons and labels. Each is a val built
 * once with the object, so callers pass the same lambda instance on every recomposition. None
 * reads state or parameters, so each draws the same icon or text every time. Icons carry Chinese
 * content descriptions for accessibility services, and the text lambdas show fixed Chinese labels.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by BbsListScreen.
object ComposableSingletonsBbsListScreenKt {
    /**
     * The BoxScope receiver means this can only be passed to a slot that supplies a box scope; the
     * receiver itself goes unused.
     */
    internal val draftsIcon: @Composable BoxScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Inventory2,
            contentDescription = "草稿箱"
        )
    }

    /**
     * The RowScope receiver fits row-scoped content slots, such as a button's content.
     */
    internal val loadFailedRetryText: @Composable RowScope.() -> Unit = {
        Text(
            text = "加载失败，点此重试"
        )
    }

    /**
     * The 15.sp size scales with the user's font-size setting.
     */
    internal val searchPlaceholder: @Composable () -> Unit = {
        Text(
            text = "搜索帖子、回复、标签",
            fontSize = 15.sp
        )
    }

    internal val newPostIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Edit,
            contentDescription = "发帖"
        )
    }

    internal val searchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Search,
            contentDescription = "搜索"
        )
    }

    internal val searchBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回"
        )
    }

    /**
     * Shows the same label that newPostIcon uses as its content description.
     */
    internal val newPostText: @Composable () -> Unit = {
        Text(
            text = "发帖"
        )
    }

    /**
     * 14.dp replaces Material3 Icon's default 24dp, so this close mark is drawn at a bit over half
     * the usual size.
     */
    internal val clearTagFilterIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "取消标签筛选",
            modifier = Modifier.size(14.dp)
        )
    }
}
