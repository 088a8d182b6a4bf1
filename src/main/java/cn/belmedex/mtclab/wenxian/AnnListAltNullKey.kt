/*
 * Key function that ignores its argument and always returns null.
 */
package cn.belmedex.mtclab.wenxian

object AnnListAltNullKey : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? = null

}
