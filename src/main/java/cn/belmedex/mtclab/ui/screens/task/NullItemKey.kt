/*
 * Function object that returns null for every item it is given.
 */
package cn.belmedex.mtclab.ui.screens.task

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
