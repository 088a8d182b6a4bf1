/*
 * Holds the team screen's unchanging composable pieces as vals of one object, so each lambda is
 * built once, when the object is first used, and the same instance is handed out on every call.
 * Most pieces take no receiver and fit any slot. Those typed with RowScope or LazyItemScope as
 * receiver can be invoked only inside a row's content or a lazy-list item. None of them reads or
 * keeps state, so callers may use them in any order.
 */
package cn.belmedex.mtclab.ui.screens.team

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Every member is internal, so only code in the same module can reach it. The placeholders and the
 * badge read colour or typography from MaterialTheme when they compose, so those parts follow the
 * active theme, while the badge's own colour is a fixed literal.
 */
object ComposableSingletonsTeamScreen {
    // Top bar title
    internal val titleText: @Composable () -> Unit = { Text("团队成果") }

    // Back navigation icon
    internal val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }

    // Retry button label
    internal val retryText: @Composable RowScope.() -> Unit = { Text("重试") }

    // Placeholder when there are no papers
    internal val noPapersText: @Composable LazyItemScope.() -> Unit = { Text(text = "暂无论文数据", modifier = Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium) }

    // Placeholder when there are no members
    internal val noMembersText: @Composable LazyItemScope.() -> Unit = { Text(text = "暂无成员数据", modifier = Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium) }

    // "TOP" badge label
    internal val topBadgeText: @Composable () -> Unit = { Text(text = "TOP", modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp), color = Color(0xFFB45309), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall) }
}
