/*
 * Cleanup result that stops voice playback, then cancels any recording, when its effect is
 * disposed.
 */
package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.runtime.DisposableEffectResult
import cn.belmedex.mtclab.chat.VoiceRecorder

class StopPlayerAndRecorder(
  private val player: VoicePlayer,
  private val recorder: VoiceRecorder
) : DisposableEffectResult {
  override fun dispose() { player.stop(); recorder.cancel() }
}
