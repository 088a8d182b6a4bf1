package cn.belmedex.mtclab.labrec

// Default content type for chip items: none.
private val LrPairChipSpan: (Pair<String, String>) -> Any? = { _ -> null }
