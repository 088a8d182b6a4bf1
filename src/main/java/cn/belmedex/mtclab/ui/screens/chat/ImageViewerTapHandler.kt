/*
 * Handles taps in the image viewer: a double tap toggles zoom and recentres the image, while a
 * single tap calls the close callback.
 */
package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ImageViewerTapHandler(
    private val scale: MutableState<Float>,
    private val ox: MutableState<Float>,
    private val oy: MutableState<Float>,
    private val onClose: () -> Unit,
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        // Suspends for as long as the pointer input scope is active.
        scope.detectTapGestures(
            onDoubleTap = {
                scale.value = if (scale.value > 1f) 1f else 2.5f
                ox.value = 0f
                oy.value = 0f
            },
            onTap = { onClose() },
        )
    }
}
