/*
 * Looks up the submission at an index and returns its content type.
 */
package cn.belmedex.mtclab.labrec

internal class LrSubContentType(
    private val contentType: (LrSub) -> Any?,
    private val items: List<LrSub>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
