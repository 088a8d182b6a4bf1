/*
 * Pairs a Boolean flag with a nested list of BSpan lists, both defaulted.
 */
package cn.belmedex.mtclab.bbs

data class BRow(val h: Boolean = false, val c: List<List<BSpan>>? = null)
