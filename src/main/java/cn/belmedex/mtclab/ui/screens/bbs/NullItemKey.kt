/*
 * A singleton lambda that ignores its argument and always returns null.
 */
package cn.belmedex.mtclab.ui.screens.bbs

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?) = null
}
