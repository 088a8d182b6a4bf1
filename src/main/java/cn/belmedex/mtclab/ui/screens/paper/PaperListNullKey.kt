/*
 * Key-selector lambda that ignores its argument and returns null for every value.
 */
package cn.belmedex.mtclab.ui.screens.paper

object PaperListNullKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
