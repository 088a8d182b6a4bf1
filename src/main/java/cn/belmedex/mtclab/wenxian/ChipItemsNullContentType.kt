/*
 * Gives null as the content type for any item passed in.
 */
package cn.belmedex.mtclab.wenxian

object ChipItemsNullContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
