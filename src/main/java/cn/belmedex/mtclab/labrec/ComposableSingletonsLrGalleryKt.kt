/*
 * Holds reusable composable lambdas for icons, button content and list placeholders as top-level
 * values, so each lambda is built once and shared instead of being rebuilt at every call site.
 * Callers pass them into content slots, and the receiver type limits where each one fits: RowScope
 * for button rows, BoxScope for a badge, LazyItemScope for lazy list items, and no receiver for
 * plain icon slots.
 */
package cn.belmedex.mtclab.labrec

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope

/** “全文预览”按钮的内容。*/
internal val fullTextButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.MenuBook, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("全文预览")
}

/**
 * The content description is what accessibility services read; the full-text button passes null
 * because its own Text already labels it.
 */
internal val closeIconWhite: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, contentDescription = "关闭", tint = Color.White)
}

/**
 * Same icon as downloadIcon below, but tinted white; that one takes the surrounding content color
 * instead.
 */
internal val downloadIconWhite: @Composable () -> Unit = {
    Icon(Icons.Outlined.Download, contentDescription = "下载原文件", tint = Color.White)
}

/**
 * Its BoxScope receiver means it can only be used as content inside a Box.
 */
internal val discussionBadgeContent: @Composable BoxScope.() -> Unit = {
    Icon(Icons.Outlined.ChatBubbleOutline, contentDescription = "讨论", tint = Color.White)
}

/**
 * Fixed at 18 dp, while the other icons here keep the default size.
 */
internal val editCaptionIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Edit, contentDescription = "编辑说明", modifier = Modifier.size(18.dp), tint = Color.White)
}

/** 讨论列表加载中的占位项。*/
internal val commentsLoadingItem: @Composable LazyItemScope.() -> Unit = {
    CircularProgressIndicator(Modifier.padding(24.dp))
}

/** 讨论列表为空时的占位项。*/
internal val commentsEmptyItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        "还没有讨论。",
        modifier = Modifier.padding(vertical = 24.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * The auto-mirrored arrow flips horizontally in right-to-left layouts.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
}

/**
 * Untinted, so it follows the ambient content color.
 */
internal val downloadIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Download, contentDescription = "下载原文件")
}
