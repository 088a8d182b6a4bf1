package cn.belmedex.mtclab.labrec

// Default content type for submission items: none.
private val LrSubSpan: (LrSub) -> Any? = { _ -> null }
