/*
 * Holds ready-made composable lambdas for the article detail screen: the title text, the back and
 * like icons, the retry label and a small tag icon. Each is a stored value built once, so callers
 * can pass the same lambda instance each time instead of creating a new one on every
 * recomposition.
 */
package cn.belmedex.mtclab.ui.screens.article

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Tag
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.size

/**
 * retryText takes a RowScope receiver, so it fits only row-scoped content slots such as a button's
 * content. tagIcon passes a null contentDescription, so accessibility services treat it as
 * decorative.
 */
object ComposableSingletonsArticleDetailScreenKt {
    /**
     * 显示"文章详情"文本
     */
    internal val articleDetailTitle: @Composable () -> Unit = {
        Text(text = "文章详情")
    }

    /**
     * 返回箭头图标
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }

    /**
     * 点赞图标
     */
    internal val likeIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.ThumbUp, contentDescription = "点赞")
    }

    /**
     * 重试按钮文本
     */
    internal val retryText: @Composable RowScope.() -> Unit = {
        Text(text = "重试")
    }

    /**
     * 标签图标，尺寸 16dp
     */
    internal val tagIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Tag, contentDescription = null, modifier = Modifier.size(16.dp))
    }
}
