/*
 * Immutable reader-screen state, changed by copying. Its defaults describe nothing loaded yet,
 * with notes null rather than empty.
 */
package cn.belmedex.mtclab.wenxian

import java.io.File

data class WxReaderState(
    val paper: WxPaper? = null,
    val file: File? = null,
    val progress: Float = 0f,
    val error: String? = null,
    val anns: List<WxAnn> = emptyList(),
    val msgs: List<WxMsg> = emptyList(),
    val chatLoaded: Boolean = false,
    val left: Int = 1,
    val busy: Boolean = false,
    val status: String = "",
    val pending: WxPending = WxPending(),
    val notes: List<WxNote>? = null,
    val genNote: String? = null,
)
