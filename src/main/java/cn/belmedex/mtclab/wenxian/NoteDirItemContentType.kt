/*
 * Maps a list index to a content type by applying contentType to that note.
 */
package cn.belmedex.mtclab.wenxian

// 按下标取笔记，再交给 contentType 求出子项内容类型。
class NoteDirItemContentType(
  private val contentType: (WxNote) -> Any?,
  private val items: List<WxNote>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
