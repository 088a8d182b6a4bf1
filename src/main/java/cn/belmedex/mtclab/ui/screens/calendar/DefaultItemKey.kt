/*
 * Maps every item to a null key, whatever item it is given.
 */
package cn.belmedex.mtclab.ui.screens.calendar

internal object DefaultItemKey : Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?): Nothing? = null
}
