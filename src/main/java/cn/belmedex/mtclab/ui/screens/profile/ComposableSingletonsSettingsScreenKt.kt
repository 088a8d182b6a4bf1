/*
 * Holds the settings screen's fixed composable pieces as lambdas stored once in an object, so
 * callers pass the same instances instead of building new ones. The title and back icon are plain
 * slots, and the storage block renders two settings rows. The two theme-mode lambdas run inside
 * AnimatedContent, which passes them the Boolean target state. Both map true to the dark variant
 * and false to the light one, so driving them from the same state keeps the icon and text matched.
 */
package cn.belmedex.mtclab.ui.screens.profile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.belmedex.mtclab.ui.theme.darkPrimary
import cn.belmedex.mtclab.ui.theme.lightPrimary

@Suppress("unused")
object ComposableSingletonsSettingsScreenKt {
    internal val settingsTitle: @Composable () -> Unit = {
        Text("设置")
    }

    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
    }

    /**
     * The ColumnScope receiver means this must be invoked inside a Column. The divider is inset
     * 16dp horizontally and drawn at half the alpha of outlineVariant.
     */
    internal val storageSettingsItems: @Composable ColumnScope.() -> Unit = {
        SettingsItem(
            Icons.Outlined.Cloud, "服务器地址", "配置API服务器",
            { }
        )
        Divider(
            modifier = Modifier.padding(horizontal = 16.dp),
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
        )
        SettingsItem(
            Icons.Outlined.Storage,
            "清除缓存",
            "清除本地缓存数据",
            { }
        )
    }

    /**
     * True picks the DarkMode icon tinted darkPrimary, and false picks LightMode with
     * lightPrimary. The content description is null.
     */
    internal val themeModeIcon: @Composable AnimatedContentScope.(Boolean) -> Unit = { targetState ->
        Icon(
            if (targetState) {
                Icons.Outlined.DarkMode
            } else {
                Icons.Outlined.LightMode
            }, null,
            Modifier.size(32.dp), if (targetState) darkPrimary else lightPrimary
        )
    }

    /**
     * Uses the same true-means-dark rule as themeModeIcon, so both lambdas show the same mode for
     * a given state.
     */
    internal val themeModeDescription: @Composable AnimatedContentScope.(Boolean) -> Unit = { targetState ->
        val text: String = if (targetState) {
            "深色模式 - 护眼夜间主题"
        } else {
            "浅色模式 - 清新日间主题"
        }
        Text(
            text = text,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
