/*
 * Minimal journal reference that holds only an id and a title.
 */
package cn.belmedex.mtclab.sciaihub

data class SahJournalRef(val id: Int, val title: String)
