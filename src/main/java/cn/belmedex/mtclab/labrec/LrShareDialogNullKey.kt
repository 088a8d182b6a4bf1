/*
 * Key function that ignores its argument and always returns null.
 */
package cn.belmedex.mtclab.labrec

object LrShareDialogNullKey : (Any?) -> Nothing? {
  override fun invoke(it: Any?): Nothing? = null
}
