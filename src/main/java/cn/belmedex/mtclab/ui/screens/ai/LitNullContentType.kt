/*
 * Content-type function that ignores its argument and always returns null.
 */
package cn.belmedex.mtclab.ui.screens.ai

internal object LitNullContentType : (Any?) -> Nothing? {
    override fun invoke(p: Any?): Nothing? = null
}
