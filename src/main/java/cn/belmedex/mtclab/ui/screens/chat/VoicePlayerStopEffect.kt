/*
 * Stops the given voice player when the owning disposable effect is disposed.
 */
package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.runtime.DisposableEffectResult

class VoicePlayerStopEffect(private val player: VoicePlayer) : DisposableEffectResult {
    override fun dispose() {
        player.stop()
    }
}
