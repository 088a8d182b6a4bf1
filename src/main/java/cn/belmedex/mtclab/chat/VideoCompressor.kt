package cn.belmedex.mtclab.chat

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.net.Uri
import android.view.Surface
import java.io.File
import java.nio.ByteBuffer

/**
 * 发视频前的压缩：视频轨按原尺寸重新编码为 H.264（码率 [TARGET_BITRATE]），音频轨原样拷贝，
 * 输出 MP4。解码器直接画到编码器的输入 Surface 上。
 */
object VideoCompressor {
    /** 压缩后的视频码率（bps）。 */
    private const val TARGET_BITRATE = 2_000_000
    /** 读不到码率时，超过这个大小才压缩。 */
    private const val BIG_BYTES = 20L * 1024 * 1024
    private const val TIMEOUT_US = 10_000L

    /** 读视频元信息（时长/宽高/码率）；读不到的项为 0。宽高按旋转角换算成显示方向。 */
    fun info(ctx: Context, uri: Uri, name: String, size: Long, mime: String): VideoInfo {
        val r = MediaMetadataRetriever()
        return try {
            r.setDataSource(ctx, uri)
            fun num(key: Int) = r.extractMetadata(key)?.toLongOrNull() ?: 0L
            val w = num(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt()
            val h = num(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt()
            val rot = num(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION).toInt()
            val (dw, dh) = if (rot == 90 || rot == 270) h to w else w to h
            VideoInfo(name, size, mime, num(MediaMetadataRetriever.METADATA_KEY_DURATION), dw, dh,
                num(MediaMetadataRetriever.METADATA_KEY_BITRATE).toInt())
        } catch (_: Exception) {
            VideoInfo(name, size, mime, 0L, 0, 0, 0)
        } finally {
            runCatching { r.release() }
        }
    }

    /** 码率高于目标的 1.5 倍才值得压缩；读不到码率时按文件大小判断。 */
    fun needsCompress(info: VideoInfo): Boolean =
        if (info.bitrate > 0) info.bitrate > TARGET_BITRATE * 3 / 2 else info.size > BIG_BYTES

    /**
     * 把 [uri] 压成 [output]，进度 0..1 报给 [onProgress]。失败、或结果不比原文件小时返回 null
     * （调用方改发原文件）。
     */
    fun compress(ctx: Context, uri: Uri, info: VideoInfo, output: File, onProgress: (Float) -> Unit): File? {
        val extractor = MediaExtractor()
        var decoder: MediaCodec? = null
        var encoder: MediaCodec? = null
        var surface: Surface? = null
        var muxer: MediaMuxer? = null
        try {
            extractor.setDataSource(ctx, uri, null)
            var vIdx = -1
            var aIdx = -1
            for (i in 0 until extractor.trackCount) {
                val m = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: continue
                if (vIdx < 0 && m.startsWith("video/")) vIdx = i
                else if (aIdx < 0 && m.startsWith("audio/")) aIdx = i
            }
            if (vIdx < 0) return null
            val inFmt = extractor.getTrackFormat(vIdx)
            val rotation = if (inFmt.containsKey(MediaFormat.KEY_ROTATION)) inFmt.getInteger(MediaFormat.KEY_ROTATION) else 0
            val outFmt = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                inFmt.getInteger(MediaFormat.KEY_WIDTH), inFmt.getInteger(MediaFormat.KEY_HEIGHT)).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                setInteger(MediaFormat.KEY_BIT_RATE, TARGET_BITRATE)
                setInteger(MediaFormat.KEY_FRAME_RATE, 30)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
            }
            val enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).also { encoder = it }
            enc.configure(outFmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            val inSurface = enc.createInputSurface().also { surface = it }
            enc.start()
            val dec = MediaCodec.createDecoderByType(inFmt.getString(MediaFormat.KEY_MIME)!!).also { decoder = it }
            dec.configure(inFmt, inSurface, null, 0)
            dec.start()
            val mux = MediaMuxer(output.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).also { muxer = it }
            mux.setOrientationHint(rotation)
            val audioFmt = if (aIdx >= 0) extractor.getTrackFormat(aIdx) else null
            var muxVideo = -1
            var muxAudio = -1
            var started = false
            val durUs = info.durationMs * 1000
            val bi = MediaCodec.BufferInfo()
            var inputDone = false
            var decodeDone = false
            var encodeDone = false
            extractor.selectTrack(vIdx)
            while (!encodeDone) {
                if (!inputDone) {
                    val i = dec.dequeueInputBuffer(TIMEOUT_US)
                    if (i >= 0) {
                        val n = extractor.readSampleData(dec.getInputBuffer(i)!!, 0)
                        if (n < 0) {
                            dec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            dec.queueInputBuffer(i, 0, n, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                if (!decodeDone) {
                    val o = dec.dequeueOutputBuffer(bi, TIMEOUT_US)
                    if (o >= 0) {
                        val eos = bi.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        // Rendering the frame hands it to the encoder's input surface.
                        dec.releaseOutputBuffer(o, bi.size > 0)
                        if (eos) {
                            enc.signalEndOfInputStream()
                            decodeDone = true
                        }
                    }
                }
                while (true) {
                    val o = enc.dequeueOutputBuffer(bi, TIMEOUT_US)
                    if (o == MediaCodec.INFO_TRY_AGAIN_LATER) break
                    if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        muxVideo = mux.addTrack(enc.outputFormat)
                        if (audioFmt != null) muxAudio = mux.addTrack(audioFmt)
                        mux.start()
                        started = true
                        continue
                    }
                    if (o < 0) continue
                    val buf = enc.getOutputBuffer(o)!!
                    if (bi.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) bi.size = 0
                    if (bi.size > 0 && started) {
                        mux.writeSampleData(muxVideo, buf, bi)
                        if (durUs > 0) onProgress((bi.presentationTimeUs.toFloat() / durUs).coerceIn(0f, 1f))
                    }
                    enc.releaseOutputBuffer(o, false)
                    if (bi.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        encodeDone = true
                        break
                    }
                }
            }
            // 音频轨不重新编码，按原样拷进输出。
            if (muxAudio >= 0) {
                extractor.unselectTrack(vIdx)
                extractor.selectTrack(aIdx)
                extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                val buf = ByteBuffer.allocate(1 shl 20)
                while (true) {
                    val n = extractor.readSampleData(buf, 0)
                    if (n < 0) break
                    val key = extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0
                    bi.set(0, n, extractor.sampleTime, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                    mux.writeSampleData(muxAudio, buf, bi)
                    extractor.advance()
                }
            }
            mux.stop()
            onProgress(1f)
            val len = output.length()
            return output.takeIf { len > 0 && (info.size <= 0 || len < info.size) }
        } catch (_: Exception) {
            return null
        } finally {
            runCatching { decoder?.stop() }; runCatching { decoder?.release() }
            runCatching { encoder?.stop() }; runCatching { encoder?.release() }
            runCatching { surface?.release() }
            runCatching { muxer?.release() }
            runCatching { extractor.release() }
        }
    }
}
