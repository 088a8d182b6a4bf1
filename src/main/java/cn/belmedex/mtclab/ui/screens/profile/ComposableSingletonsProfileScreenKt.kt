@file:Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")

package cn.belmedex.mtclab.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * None of these values captures any state, so one instance serves every call site and
 * recomposition. A lambda that needs a captured variable must be created where it is used instead.
 */
internal object `ComposableSingletons$ProfileScreenKt` {
    /**
     * This icon and the settings icon have no text beside them, so their descriptions are the only
     * label screen readers get.
     */
    internal val `lambda$702032215`: @Composable () -> Unit =
        {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "返回",
            )
        }

    internal val `lambda$_1879939991`: @Composable () -> Unit =
        {
            Icon(
                Icons.Outlined.Settings,
                contentDescription = "设置",
            )
        }

    internal val `lambda$_1867424328`: @Composable ColumnScope.() -> Unit =
        {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The description is null because the Text beside it already says "退出登录", so a
                // screen reader would otherwise read it twice.
                Icon(
                    imageVector = Icons.AutoMirrored.Outlined.Logout,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.error,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "退出登录",
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

    /**
     * The confirm label uses the error colour, like the log-out row, to mark the action as
     * destructive. The cancel label keeps the default colour.
     */
    internal val `lambda$1677073766`: @Composable RowScope.() -> Unit =
        {
            Text(text = "确定", color = MaterialTheme.colorScheme.error)
        }

    internal val `lambda$_1841645976`: @Composable RowScope.() -> Unit =
        {
            Text(text = "取消")
        }

    internal val `lambda$_1138106003`: @Composable () -> Unit =
        {
            Text(text = "退出登录")
        }

    internal val `lambda$1397501422`: @Composable () -> Unit =
        {
            Text(text = "确定要退出登录吗？")
        }
}
