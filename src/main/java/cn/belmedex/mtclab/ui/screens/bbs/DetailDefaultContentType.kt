package cn.belmedex.mtclab.ui.screens.bbs

// Default LazyList contentType: every item gets null.
internal object DetailDefaultContentType : Function1<Any?, Any?> { override fun invoke(p1: Any?): Any? = null }
