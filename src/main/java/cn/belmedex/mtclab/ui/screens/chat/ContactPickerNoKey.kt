/*
 * Returns null for every input; the argument is never read.
 */
package cn.belmedex.mtclab.ui.screens.chat

internal object ContactPickerNoKey : (Any?) -> Any? { override fun invoke(p1: Any?): Any? = null }
