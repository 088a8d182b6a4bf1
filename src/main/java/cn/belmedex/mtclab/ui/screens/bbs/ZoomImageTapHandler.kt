/*
 * Handles taps on a zoomable image through the same scale and offset state as the pan-zoom
 * handler. A double tap toggles between 1× and 2.5× and recentres the image; a single tap calls
 * onClose.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ZoomImageTapHandler(
    private val scale: MutableState<Float>,
    private val ox: MutableState<Float>,
    private val oy: MutableState<Float>,
    private val onClose: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onDoubleTap = { _ ->
            scale.value = if (scale.value > 1f) 1f else 2.5f
            ox.value = 0f; oy.value = 0f
        }, onTap = { _ -> onClose() })
    }
}
