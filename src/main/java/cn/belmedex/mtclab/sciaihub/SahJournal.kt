/*
 * Immutable journal record with id, title, count, failed flag, latest and fetched.
 */
package cn.belmedex.mtclab.sciaihub

data class SahJournal(
    val id: Int, val title: String, val count: Int,
    val latest: Long, val failed: Boolean, val fetched: Long,
)
