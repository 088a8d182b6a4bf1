/*
 * Accepts any item and returns null whatever it is given.
 */
package cn.belmedex.mtclab.ui.screens.team

object StudentItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
