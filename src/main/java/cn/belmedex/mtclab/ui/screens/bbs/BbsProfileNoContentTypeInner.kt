/*
 * A function object that returns null for every input value it receives.
 */
package cn.belmedex.mtclab.ui.screens.bbs

object BbsProfileNoContentTypeInner : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
