/*
 * Holds a shared navigation destination body that only fills the available space with an empty
 * Box, for use as a blank placeholder screen.
 */
package cn.belmedex.mtclab.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry

internal object ComposableSingletonsListDetail {
    internal val blankDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        // 占位：铺满的空 Box
        Box(Modifier.fillMaxSize())
    }
}
