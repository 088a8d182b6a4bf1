package cn.belmedex.mtclab.labrec

// Default content type for submission items: none.
internal val LrSubSpan: (LrSub) -> Any? = { _ -> null }
