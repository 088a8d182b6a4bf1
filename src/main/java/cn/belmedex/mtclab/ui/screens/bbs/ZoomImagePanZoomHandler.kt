/*
 * Handles pinch and drag on a zoomable image by writing scale and offsets into state that it
 * shares with ZoomImageTapHandler.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ZoomImagePanZoomHandler(
    private val scale: MutableState<Float>,
    private val ox: MutableState<Float>,
    private val oy: MutableState<Float>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { _, pan, zoom, _ ->
            scale.value = (scale.value * zoom).coerceIn(1f, 5f)
            if (scale.value > 1f) { ox.value = ox.value + pan.x; oy.value = oy.value + pan.y }
            else { ox.value = 0f; oy.value = 0f }   // snap back flat at 1×
        }
    }
}
