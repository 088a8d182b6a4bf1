/*
 * Holds fixed pieces of profile-screen UI as composable lambdas stored once in an object, so the
 * same instance can be passed to any slot that expects content. Two are bare icons, one is a
 * full-width logout row, and four supply the text of a logout confirmation dialog. None takes
 * parameters or reads state beyond the Material theme, and each lambda's receiver type limits
 * which slots it fits.
 */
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

internal object ComposableSingletonsProfileScreenKt {
    /**
     * The content description lets screen readers announce this icon as "Back".
     */
    internal val backIcon: @Composable () -> Unit =
        {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "返回",
            )
        }

    internal val settingsIcon: @Composable () -> Unit =
        {
            Icon(
                Icons.Outlined.Settings,
                contentDescription = "设置",
            )
        }

    /**
     * The ColumnScope receiver means this fits only a slot whose content runs inside a Column
     * scope.
     */
    internal val logoutRow: @Composable ColumnScope.() -> Unit =
        {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The description is null because the label beside it already names the action,
                // and the error tint matches the label.
                Icon(
                    imageVector = Icons.AutoMirrored.Outlined.Logout,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.error,
                )
                // Keeps an 8 dp gap between the 20 dp icon and the label.
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "退出登录",
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

    /**
     * RowScope is the receiver Material 3 button content uses; the error colour marks confirming
     * as the destructive choice.
     */
    internal val logoutConfirmText: @Composable RowScope.() -> Unit =
        {
            Text(text = "确定", color = MaterialTheme.colorScheme.error)
        }

    internal val logoutCancelText: @Composable RowScope.() -> Unit =
        {
            Text(text = "取消")
        }

    internal val logoutDialogTitle: @Composable () -> Unit =
        {
            Text(text = "退出登录")
        }

    /**
     * Asks "Are you sure you want to log out?".
     */
    internal val logoutDialogMessage: @Composable () -> Unit =
        {
            Text(text = "确定要退出登录吗？")
        }
}
