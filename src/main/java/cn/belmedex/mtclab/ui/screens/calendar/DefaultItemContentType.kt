/*
 * Maps every item to a null content type, whatever item it is given.
 */
package cn.belmedex.mtclab.ui.screens.calendar

internal object DefaultItemContentType : Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?): Nothing? = null
}
