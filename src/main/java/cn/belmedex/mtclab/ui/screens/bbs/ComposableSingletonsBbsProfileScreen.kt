/*
 * Holds fixed pieces of Compose UI (icons, button labels, loading spinners, an empty-drafts
 * message and delete-prompt texts) as composable lambdas in top-level vals. Because each val is
 * created once, every use receives the same lambda instance instead of a new one built during
 * recomposition. Lambdas with a RowScope receiver can only be invoked inside a Row-like scope,
 * such as a button content slot. LazyItemScope ones are written to serve as list items. None of
 * them take parameters or hold state, so callers supply all behaviour, such as click handlers,
 * around them.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Sms
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The content description gives screen readers a label, since this icon has no visible text next
 * to it.
 */
internal val topBarBackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
}

internal val settingsIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Settings, contentDescription = "论坛通知设置")
}

/**
 * The icon's description is null because the "私信" text beside it already names the action; the 4dp
 * spacer separates icon from label.
 */
internal val privateMessageButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Sms, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text("私信", fontSize = 13.sp)
}

/**
 * Unlike the other two icon-and-label buttons, this one has no spacer, so the label sits directly
 * against the icon.
 */
internal val followButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Add, contentDescription = null, modifier = Modifier.size(16.dp))
    Text("关注", fontSize = 13.sp)
}

internal val draftsButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Inventory2, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text("草稿箱", fontSize = 13.sp)
}

// Draws nothing.
internal val emptyContent: @Composable () -> Unit = {
}

/**
 * A compact inline spinner: 22dp with a 2dp stroke inside 16dp padding, suited to sitting among
 * other list rows.
 */
internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
    Box(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
    }
}

/**
 * Same content as topBarBackIcon, kept as its own instance.
 */
internal val draftTopBarBackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
}

/**
 * A default-size spinner with 60dp padding, so it takes up much of an otherwise empty list.
 */
internal val draftsLoadingItem: @Composable LazyItemScope.() -> Unit = {
    Box(
        modifier = Modifier.fillMaxWidth().padding(60.dp),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator()
    }
}

/**
 * EmptyState is given an icon, a short title and a longer hint.
 */
internal val emptyDraftsItem: @Composable LazyItemScope.() -> Unit = {
    EmptyState(
        Icons.Outlined.Inventory2,
        "草稿箱是空的",
        "写帖子时点「存草稿」，内容会保存在这里，换设备也能继续写"
    )
}

/**
 * The error colour marks deletion as destructive.
 */
internal val deleteDraftTextButton: @Composable RowScope.() -> Unit = {
    Text("删除", color = MaterialTheme.colorScheme.error)
}

internal val continueEditTextButton: @Composable RowScope.() -> Unit = {
    Text("继续编辑")
}

internal val publishTextButton: @Composable RowScope.() -> Unit = {
    Text("发布")
}

/**
 * Same content as deleteDraftTextButton, kept as its own instance.
 */
internal val deleteDraftTextButtonConfirm: @Composable RowScope.() -> Unit = {
    Text("删除", color = MaterialTheme.colorScheme.error)
}

internal val cancelTextButton: @Composable RowScope.() -> Unit = {
    Text("取消")
}

/**
 * A plain composable with no RowScope receiver, so it fits title or body slots rather than button
 * content.
 */
internal val deleteDraftQuestionText: @Composable () -> Unit = {
    Text("删除这篇草稿？")
}

internal val deleteDraftWarningText: @Composable () -> Unit = {
    Text("删除后无法恢复。")
}
