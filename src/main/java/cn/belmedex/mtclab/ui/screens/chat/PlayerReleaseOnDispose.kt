/*
 * On disposal, detaches the error listener from the player, then releases the player.
 */
package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

private class PlayerReleaseOnDispose(
    private val exo: ExoPlayer,
    private val listener: PlayerErrorListener,
) : DisposableEffectResult {
    override fun dispose() {
        exo.removeListener(listener)
        exo.release()
    }
}
