/*
 * Carries a record reply: status or error, optional title, and its entries.
 */
package cn.belmedex.mtclab.chat

data class RecordResp(
    val ok: Boolean = false,
    val error: String? = null,
    val title: String? = null,
    val items: List<RecordEntry> = emptyList()
)
