package cn.belmedex.mtclab.labrec

// Default content type for experiment chips: none.
internal val LrExpChipSpan: (LrExp) -> Any? = { _ -> null }
