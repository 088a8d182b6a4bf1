/*
 * Supplies a content type for any list item, which is always null.
 */
package cn.belmedex.mtclab.wenxian

// 列表子项的默认内容类型：一律为 null。
object NoteDirDefaultContentType : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
