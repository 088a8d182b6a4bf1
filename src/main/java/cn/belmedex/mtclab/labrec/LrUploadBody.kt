/*
 * Streams a file or content URI into an OkHttp request body in 64 KiB reads. After each read it
 * reports the fraction of total bytes written so far.
 */
package cn.belmedex.mtclab.labrec

import android.content.ContentResolver
import android.net.Uri

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.Buffer
import okio.BufferedSink
import okio.source

/** 带进度回报的请求体：边读边写，给上传算 %。 */
class LrUploadBody(
    private val type: MediaType,
    private val total: Long,
    private val uri: Uri,
    private val cr: ContentResolver,
    private val onProgress: (Float) -> Unit,
) : RequestBody() {
    override fun contentType() = type
    override fun contentLength() = total

    override fun writeTo(sink: BufferedSink) {
        // A file scheme opens by path; other schemes go through the ContentResolver, and a null
        // stream throws.
        val ins = if (uri.scheme == "file") java.io.FileInputStream(java.io.File(checkNotNull(uri.path)))
        else checkNotNull(cr.openInputStream(uri))
        ins.source().use { src ->
            val buf = Buffer()
            var done = 0L
            while (true) {
                val n = src.read(buf, SEGMENT)
                if (n < 0) break
                sink.write(buf, n)
                done += n
                // Skipped when total is not positive, which avoids dividing by zero; 131072 of
                // 262144 bytes reports 0.5.
                if (total > 0) onProgress((done.toFloat() / total))
            }
        }
    }

    companion object { private const val SEGMENT = 64 * 1024L }
}
