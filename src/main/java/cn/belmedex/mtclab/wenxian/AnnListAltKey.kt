/*
 * Maps an index to the key that key computes for the WxAnn there.
 */
package cn.belmedex.mtclab.wenxian

class AnnListAltKey(
  private val key: (WxAnn) -> Any?,
  private val items: List<WxAnn>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
