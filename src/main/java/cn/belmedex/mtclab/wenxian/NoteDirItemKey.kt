/*
 * Maps a list index to an item key by applying key to that note.
 */
package cn.belmedex.mtclab.wenxian

// 按下标取笔记，再交给 key 求出子项标识。
class NoteDirItemKey(
  private val key: (WxNote) -> Any?,
  private val items: List<WxNote>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
