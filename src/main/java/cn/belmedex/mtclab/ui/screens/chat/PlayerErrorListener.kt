/*
 * Reports a playback failure by writing a Chinese message that includes the error code name into
 * the shared error state.
 */
package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

internal class PlayerErrorListener(private val error: MutableState<String?>) : Player.Listener {
    override fun onPlayerError(e: PlaybackException) {
        error.value = "视频无法播放（${e.errorCodeName}）"
    }
}
