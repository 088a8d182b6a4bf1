package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared composable lambdas used by the BBS screens: the copy button content,
 * the close icon and the save-image icon of the image viewer.
 */
object ComposableSingletonsBbsUiKt {
    // Content of the "copy" text button: small icon, spacer and label
    internal val copyButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.ContentCopy, null, Modifier.size(14.dp), Color(0xFF8B949E))
        Spacer(Modifier.width(4.dp))
        Text("复制", color = Color(0xFF8B949E), fontSize = 12.sp)
    }

    /**
     * Icon-only close button, so the content description is the only label screen readers get. The
     * lambda captures nothing, so this one instance serves every recomposition.
     */
    internal val closeIcon: @Composable (() -> Unit) = {
        Icon(Icons.Filled.Close, "关闭", tint = Color.White)
    }

    /**
     * Save-image icon, white like the close icon; unlike the copy icon, it carries a content
     * description because no text label accompanies it.
     */
    internal val saveImageIcon: @Composable (() -> Unit) = {
        Icon(Icons.Outlined.Download, "保存图片", tint = Color.White)
    }
}
