package cn.belmedex.mtclab.ui.screens.chat

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// ─── voice message player ───────────────────────────────────────────────────
// Streams a voice note with MediaPlayer; no audio focus is requested.
// Switching the output mid-play restarts the player at the current position.
// Also supports "play through earpiece" routing so voices can be listened to
// privately without a speaker broadcast.
class VoicePlayer {
    private var mp: MediaPlayer? = null
    var playingId by mutableStateOf<Int?>(null)
        private set
    /**
     * Voice "play via earpiece" toggle. Kept as runtime state so flipping it
     * mid-play re-routes immediately (via [setEarpiece] → [start]). The default
     * is persisted in prefs.
     */
    var earpiece by mutableStateOf(false)
        private set
    /**
     * Id, url and token of the current note, kept so an earpiece switch can restart it.
     */
    private var cur: Triple<Int, String, String?>? = null
    private var appCtx: Context? = null

    /** Start playing [url] for message [id], or stop if it is already playing. */
    fun toggle(ctx: Context, id: Int, url: String, token: String?) {
        // Tapping the playing note stops it; any other note first stops current playback, which
        // also resets routing.
        if (playingId == id) { stop(); return }
        stop()
        appCtx = ctx.applicationContext
        // read the user's saved default on this fresh play
        earpiece = Emoji.prefs(ctx).getBoolean("voice_earpiece", false)
        start(id, url, token, fromMs = 0)
    }

    /**
     * Switch the earpiece state WHILE PLAYING (hot re-route). Pass
     * [remember]=true only when the user explicitly toggles the persisted default;
     * switching mid-play should NOT rewrite the default. Restarts playback
     * from just before the current position.
     */
    fun setEarpiece(ctx: Context, on: Boolean, remember: Boolean = false) {
        if (remember) Emoji.prefs(ctx).edit().putBoolean("voice_earpiece", on).apply()
        // The default is saved before this early return, so remember=true persists it even when
        // the live state already matches.
        if (earpiece == on) return
        earpiece = on
        val (id, url, token) = cur ?: return
        val player = mp ?: return
        if (playingId == null || playingId != id) return  // not playing anything — no realloc needed
        // currentPosition can throw in an invalid player state; fall back to restarting from 0.
        val pos = try { player.currentPosition } catch (_: Throwable) { 0 }
        try { player.release() } catch (_: Throwable) {}
        mp = null
        // Rewind 500 ms so audio cut off during re-routing is heard again, e.g. 3200 → 2700;
        // positions under 500 restart at 0.
        start(id, url, token, fromMs = (pos - 500).coerceAtLeast(0))
    }

    private fun start(id: Int, url: String, token: String?, fromMs: Int) {
        // appCtx is set in toggle; without it nothing can play.
        val ctx = appCtx ?: return
        try {
            // route BEFORE creating the MediaPlayer so it opens on the right device
            routeAudio(ctx, earpiece)
            val player = MediaPlayer()
            mp = player
            // usage must match the routing: voice communication for the earpiece,
            // media for the speaker
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(if (earpiece) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            val hdrs: Map<String, String> = if (token != null) mapOf("Authorization" to "Token $token") else emptyMap()
            player.setDataSource(ctx, Uri.parse(url), hdrs)
            player.setOnPreparedListener { p ->
                if (fromMs > 0) p.seekTo(fromMs)
                p.start()
            }
            player.setOnCompletionListener { stop() }
            // Returning true marks the error as handled, so the completion listener is not also
            // called.
            player.setOnErrorListener { _, _, _ -> Toast.makeText(ctx, "这条语音无法播放", Toast.LENGTH_SHORT).show(); stop(); true }
            player.prepareAsync()
            // The id and url are recorded only after prepareAsync is issued without throwing; a
            // failure goes through stop(), which releases the player and leaves them cleared.
            cur = Triple(id, url, token)
            playingId = id
        } catch (_: Exception) { Toast.makeText(ctx, "语音播放失败", Toast.LENGTH_SHORT).show(); stop() }
    }

    /**
     * Route audio. Earpiece mode: MODE_IN_COMMUNICATION and, on API 31+, the
     * built-in earpiece as communication device (speakerphone off below that).
     *
     * Speaker mode: clear comm device, MODE_NORMAL.
     */
    private fun routeAudio(ctx: Context, ear: Boolean) {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        try {
            if (ear) {
                am.mode = AudioManager.MODE_IN_COMMUNICATION
                if (Build.VERSION.SDK_INT >= 31) {
                    am.availableCommunicationDevices
                        .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
                        ?.let { am.setCommunicationDevice(it) }
                } else {
                    @Suppress("DEPRECATION") am.isSpeakerphoneOn = false
                }
            } else {
                if (Build.VERSION.SDK_INT >= 31) am.clearCommunicationDevice()
                am.mode = AudioManager.MODE_NORMAL
            }
        } catch (_: Throwable) { /* never crash on audio routing */ }
    }

    fun stop() {
        try { mp?.release() } catch (_: Exception) {}
        mp = null; cur = null; playingId = null
        // appCtx survives stop(), so routing is reset on every stop, even when nothing was
        // playing.
        appCtx?.let { routeAudio(it, false) }  // restore normal routing
    }
}
