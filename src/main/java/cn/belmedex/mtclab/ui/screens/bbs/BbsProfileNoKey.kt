/*
 * Always yields null, no matter which argument is passed in.
 */
package cn.belmedex.mtclab.ui.screens.bbs

object BbsProfileNoKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
