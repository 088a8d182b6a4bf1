/*
 * Function of one argument that ignores it and always returns null.
 */
package cn.belmedex.mtclab.ui.screens.notice

internal object NullKeyLambda : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
