/*
 * Default contentType for reply items: every item gets null, so all share one type.
 */
package cn.belmedex.mtclab.ui.screens.bbs

internal object ReplyDefaultContentType : Function1<Any?, Any?> { override fun invoke(p1: Any?): Any? = null }
