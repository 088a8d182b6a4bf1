/*
 * Streams a PDF from a content URI as an OkHttp request body, opening the stream only when the
 * body is written. Its length is read from the shared LongRef at send time, so a value set after
 * construction still applies.
 */
package cn.belmedex.mtclab.wenxian

import android.content.ContentResolver
import android.net.Uri
import kotlin.jvm.internal.Ref
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

class UploadRequestBody(
    private val size: Ref.LongRef,
    private val resolver: ContentResolver,
    private val uri: Uri
) : RequestBody() {
    override fun contentType(): MediaType? =
        "application/pdf".toMediaType()

    override fun contentLength(): Long = size.element


    override fun writeTo(sink: BufferedSink) {
        val stream = resolver.openInputStream(uri)!!
        stream.source().use { input ->
            sink.writeAll(input)
        }
    }

}
