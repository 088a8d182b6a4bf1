package cn.belmedex.mtclab.labrec

// Default content type for experiment chips: none.
private val LrExpChipSpan: (LrExp) -> Any? = { _ -> null }
