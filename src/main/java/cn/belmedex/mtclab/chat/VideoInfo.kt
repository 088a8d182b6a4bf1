/*
 * Holds a video's name, byte size, MIME type, duration, dimensions and bitrate.
 */
package cn.belmedex.mtclab.chat

data class VideoInfo(
    val name: String,
    val size: Long,
    val mime: String,
    val durationMs: Long,
    val width: Int,
    val height: Int,
    val bitrate: Int,
)
