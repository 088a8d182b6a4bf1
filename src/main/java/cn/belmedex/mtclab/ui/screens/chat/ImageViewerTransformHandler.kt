/*
 * Applies pinch and drag gestures to the viewer's shared scale and offset state, which the tap
 * handler also resets.
 */
package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ImageViewerTransformHandler(
    private val scale: MutableState<Float>,
    private val ox: MutableState<Float>,
    private val oy: MutableState<Float>,
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        scope.detectTransformGestures(panZoomLock = false) { _, pan, zoom, _ ->
            scale.value = (scale.value * zoom).coerceIn(1f, 5f)
            // Pan only accumulates while zoomed in.
            if (scale.value > 1f) {
                ox.value = ox.value + pan.x
                oy.value = oy.value + pan.y
            } else {
                // At 1x the offsets are forced back to zero, so pans are discarded.
                ox.value = 0f; oy.value = 0f
            }
        }
    }
}
