/*
 * Ignores its argument and always returns null, whatever value it is given.
 */
package cn.belmedex.mtclab.ui.screens.bbs

object BbsProfileNoContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
