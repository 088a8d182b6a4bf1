/*
 * Maps a list index to the key of the item there.
 */
package cn.belmedex.mtclab.labrec

class ItemsKey(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(it: Int): Any? = key(items[it])
}
