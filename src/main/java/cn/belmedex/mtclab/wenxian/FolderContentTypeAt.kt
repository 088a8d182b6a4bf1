/*
 * Wraps a per-item content-type function as a lookup by index into items.
 */
package cn.belmedex.mtclab.wenxian

class FolderContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
