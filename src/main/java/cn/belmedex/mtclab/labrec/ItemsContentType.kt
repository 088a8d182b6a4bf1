/*
 * Maps a list index to its item's content type via contentType.
 */
package cn.belmedex.mtclab.labrec

class ItemsContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(it: Int): Any? = contentType(items[it])
}
