/*
 * A Compose effect result that stops the held voice player when the effect is disposed.
 */
package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.runtime.DisposableEffectResult

private class VoicePlayerDisposable(
    private val player: VoicePlayer,
) : DisposableEffectResult {
    override fun dispose() {
        player.stop()
    }
}
