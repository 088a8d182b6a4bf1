/*
 * Drives hold-to-record voice input. Each press calls the current start callback, then follows
 * that same pointer until it lifts or stops being reported. On release it calls the end callback
 * with a flag saying whether the gesture was cancelled. Both callbacks are read from State at each
 * gesture, so newer ones take effect without restarting pointer input. While the finger moves, the
 * cancel flag is copied into recCancel.
 */
package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.reflect.KFunction

internal class VoiceRecordGestureHandler(
    private val cancelPx: Float,
    private val onVoiceStart: State<KFunction<Boolean>>,
    private val recCancel: MutableState<Boolean>,
    private val onVoiceEnd: State<KFunction<Unit>>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // With requireUnconsumed = false, a press still starts a gesture even if another
            // handler already consumed it.
            val down = awaitFirstDown(requireUnconsumed = false); down.consume()
            // If start returns false, the gesture is still tracked and consumed, but recCancel is
            // never updated and the end callback is skipped.
            val started = (onVoiceStart.value as () -> Boolean)()
            var cancel = false
            while (true) {
                val evt = awaitPointerEvent()
                // The loop ends when the original pointer is missing from the event or is no
                // longer pressed.
                val ch = evt.changes.firstOrNull { it.id == down.id } ?: break
                if (!ch.pressed) break
                // Sliding up by more than cancelPx marks the recording as cancelled
                if (started) { cancel = down.position.y - ch.position.y > cancelPx; recCancel.value = cancel }
                ch.consume()
            }
            // The flag reflects only the last move: with cancelPx 100, a finger that rises 150 px
            // and then returns to 50 px ends with cancel false.
            if (started) (onVoiceEnd.value as (Boolean) -> Unit)(cancel)
        }
    }
}
