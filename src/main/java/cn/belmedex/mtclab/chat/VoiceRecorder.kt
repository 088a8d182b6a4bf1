/*
 * Records mono AAC audio into an m4a file in the cache directory and reports its length. start
 * sets up the recorder, file and start time together. stop or cancel clears all three and releases
 * the recorder. level and elapsedMs only report while a recording is running.
 */
package cn.belmedex.mtclab.chat

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File

/**
 * MediaRecorder 的薄封装. m4a(AAC).
 * 用法:start() → cancel() | stop() → (文件, 秒).
 */
class VoiceRecorder(private val ctx: Context) {
    private var rec: MediaRecorder? = null
    private var file: File? = null
    private var startAt = 0L

    val recording: Boolean get() = rec != null

    fun start(): Boolean {
        // A second start keeps the running recording.
        if (rec != null) return true
        val f = File(ctx.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()
        return try {
            // MediaRecorder needs source, format, encoder, output file, prepare, start in this
            // order.
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioChannels(1)
            r.setAudioSamplingRate(44100)
            r.setAudioEncodingBitRate(64_000)
            r.setOutputFile(f.absolutePath)
            r.prepare()
            r.start()
            // State is set only after start succeeds, so a failure leaves the object idle.
            rec = r; file = f; startAt = SystemClock.elapsedRealtime()
            true
        } catch (e: Exception) {
            runCatching { r.release() }
            f.delete(); false
        }
    }

    fun elapsedMs(): Long = if (rec == null) 0 else SystemClock.elapsedRealtime() - startAt

    /** 0..1 Pegel fürs UI. */
    fun level(): Float {
        // Amplitude 6000 gives 0.5; anything from 12000 up clamps to 1.
        return try { ((rec?.maxAmplitude ?: 0) / 12000f).coerceIn(0f, 1f) } catch (_: Exception) { 0f }
    }

    /** → (Datei, Sekunden) – bei Fehlern null + Aufnahme weg. */
    fun stop(): Pair<File, Double>? {
        val r = rec ?: return null
        val f = file
        // Taken before rec is cleared, since elapsedMs returns 0 once rec is null.
        val dur = elapsedMs() / 1000.0
        // Cleared first, so the object is idle even if stopping throws.
        rec = null; file = null
        return try {
            r.stop(); r.release()
            // An empty file counts as failure and is deleted.
            if (f != null && f.length() > 0) f to dur else { f?.delete(); null }
        } catch (_: RuntimeException) {
            runCatching { r.release() }
            f?.delete(); null
        }
    }

    fun cancel() {
        stop()?.first?.delete()
    }
}
