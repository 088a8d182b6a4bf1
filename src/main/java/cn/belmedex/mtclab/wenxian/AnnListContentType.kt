/*
 * Maps an index to the content type of the WxAnn there.
 */
package cn.belmedex.mtclab.wenxian

class AnnListContentType(
  private val contentType: (WxAnn) -> Any?,
  private val items: List<WxAnn>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
