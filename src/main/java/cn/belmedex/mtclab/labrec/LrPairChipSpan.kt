package cn.belmedex.mtclab.labrec

// Default content type for chip items: none.
internal val LrPairChipSpan: (Pair<String, String>) -> Any? = { _ -> null }
