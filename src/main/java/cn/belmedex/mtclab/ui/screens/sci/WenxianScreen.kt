/*
 * Composable screen that delegates its content and back handling to WenxianNativeHost.
 */
package cn.belmedex.mtclab.ui.screens.sci

import androidx.compose.runtime.Composable
import cn.belmedex.mtclab.wenxian.WenxianNativeHost

@Composable
fun WenxianScreen(onBack: () -> Unit) {
    WenxianNativeHost(onBack = onBack)
}
