/*
 * Returns null as content type, whatever item it is given.
 */
package cn.belmedex.mtclab.wenxian

object ItemsNullContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
