/*
 * Pairs a tag name with an integer n, defaulting to empty and zero.
 */
package cn.belmedex.mtclab.bbs

data class BTag(val name: String = "", val n: Int = 0)
