/*
 * Describes an upload result: ok flag, error, url, name, size in a Long, and kind.
 */
package cn.belmedex.mtclab.bbs

data class BUpload(val ok: Boolean = false, val error: String? = null,
                   val url: String? = null, val name: String? = null,
                   val size: Long = 0, val kind: String? = null)
