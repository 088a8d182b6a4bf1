/*
 * Holds ready-made composable lambdas for the OSS upload screen: its back arrow, title, path
 * labels and placeholder, copy and remove icons, and button contents, all with Chinese-language
 * text. Because each is a val inside an object, every lambda is created once and the same instance
 * is handed to each caller.
 */
package cn.belmedex.mtclab.ui.screens.oss

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.CopyAll
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletons {

    object OssUploadScreenKt {
        /**
         * The content description gives screen readers a spoken label for the back arrow.
         */
        internal val backIcon: @Composable () -> Unit = {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
        }

        internal val titleText: @Composable () -> Unit = {
            Text("OSS 文件上传")
        }

        internal val customPathLabel: @Composable () -> Unit = {
            Text("输入自定义路径")
        }

        internal val selectPathText: @Composable () -> Unit = {
            Text("选择路径")
        }

        internal val customPathPlaceholder: @Composable () -> Unit = {
            Text("例如: my_folder/subfolder")
        }

        /**
         * The RowScope receiver lets this be passed as Row-scoped slot content, such as a
         * Material3 Button body, laid out as a 16dp icon, a 4dp gap, then small text.
         */
        internal val copyAllButtonContent: @Composable RowScope.() -> Unit = {
            Icon(
                Icons.Outlined.CopyAll,
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
            Spacer(Modifier.width(4.dp))
            Text("复制全部", style = MaterialTheme.typography.labelSmall)
        }

        /**
         * Unlike the copy-all content, this icon carries a description, so a screen reader
         * announces both the icon and the text.
         */
        internal val copyButtonContent: @Composable RowScope.() -> Unit = {
            Icon(
                Icons.Outlined.ContentCopy,
                contentDescription = "复制",
                modifier = Modifier.size(16.dp)
            )
            Spacer(Modifier.width(4.dp))
            Text("复制", style = MaterialTheme.typography.labelSmall)
        }

        /**
         * Without a RowScope receiver, this fits plain composable slots rather than Row-scoped
         * ones.
         */
        internal val removeIcon: @Composable () -> Unit = {
            Icon(
                Icons.Outlined.Close,
                contentDescription = "移除",
                modifier = Modifier.size(16.dp)
            )
        }

        /**
         * Text only, using labelMedium, one step larger than the labelSmall used by the copy
         * buttons.
         */
        internal val clearButtonContent: @Composable RowScope.() -> Unit = {
            Text(
                text = "清空",
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
