/*
 * Returns null for any argument, since the input is never read.
 */
package cn.belmedex.mtclab.ui.screens.bbs

object BbsProfileNoItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
