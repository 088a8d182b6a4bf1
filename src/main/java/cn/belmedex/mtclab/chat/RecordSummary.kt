/*
 * Holds a record's item count and a list of text lines, both empty by default.
 */
package cn.belmedex.mtclab.chat

data class RecordSummary(
    val count: Int = 0,
    val lines: List<String> = emptyList()
)
