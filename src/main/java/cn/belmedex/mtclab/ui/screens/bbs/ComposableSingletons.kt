package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * ComposableSingletons - 集中存放不捕获外部状态的 Composable lambda 单例，以便复用。
 */
object ComposableSingletons {

    /**
     * BbsComposeScreenKt —— BBS 编辑屏幕（BbsComposeScreen.kt）所用的一组 Composable 内容槽位单例。
     */
    object BbsComposeScreenKt {

        /**
         * "关闭" 图标
         */
        internal val closeIcon: @Composable () -> Unit = {
            Icon(Icons.Filled.Close, contentDescription = "关闭")
        }

        /**
         * TextButton 的内容，显示 "存草稿"
         */
        internal val saveDraftText: @Composable RowScope.() -> Unit = {
            Text("存草稿")
        }

        /**
         * 删除标签用的小尺寸关闭图标
         */
        internal val deleteTagIcon: @Composable () -> Unit = {
            Icon(
                Icons.Filled.Close,
                contentDescription = "删除标签",
                modifier = Modifier.size(14.dp)
            )
        }

        /**
         * OutlinedButton 的内容：预览图标与文本 "预览"
         */
        internal val previewButtonContent: @Composable RowScope.() -> Unit = {
            Icon(
                Icons.Outlined.Visibility,
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
            Spacer(Modifier.width(6.dp))
            Text("预览")
        }

        /**
         * TextButton 的内容，提示用户可改用网页编辑器进行富文本排版
         */
        internal val richTextHintText: @Composable RowScope.() -> Unit = {
            Text("需要富文本排版？用网页编辑器", fontSize = 12.5.sp)
        }

        /**
         * "关闭预览" 图标
         */
        internal val closePreviewIcon: @Composable () -> Unit = {
            Icon(Icons.Filled.Close, contentDescription = "关闭预览")
        }

        /**
         * TextButton 的内容，文案为 "放弃修改"，使用错误色强调风险
         */
        internal val discardChangesText: @Composable RowScope.() -> Unit = {
            Text("放弃修改", color = MaterialTheme.colorScheme.error)
        }

        /**
         * TextButton 的内容，文案为 "存草稿并退出"
         */
        internal val saveDraftAndExitText: @Composable RowScope.() -> Unit = {
            Text("存草稿并退出")
        }

        /**
         * TextButton 的内容，文案为 "不保存"，使用错误色提示可能丢失变更
         */
        internal val discardText: @Composable RowScope.() -> Unit = {
            Text("不保存", color = MaterialTheme.colorScheme.error)
        }

        /**
         * TextButton 的内容，文案为 "继续写"，让用户选择继续编辑
         */
        internal val continueWritingText: @Composable RowScope.() -> Unit = {
            Text("继续写")
        }

        /**
         * 文本 "还没保存"，表明当前内容未保存
         */
        internal val unsavedText: @Composable () -> Unit = {
            Text("还没保存")
        }
    }
}
