/*
 * Composable screen that hands all rendering and the back callback to SciAiHubNativeHost.
 */
package cn.belmedex.mtclab.ui.screens.sci

import androidx.compose.runtime.Composable
import cn.belmedex.mtclab.sciaihub.SciAiHubNativeHost

@Composable
fun SciAiHubScreen(onBack: () -> Unit) {
    SciAiHubNativeHost(onBack = onBack)
}
