/*
 * Immutable pair of an integer state and text; equality compares both fields.
 */
package cn.belmedex.mtclab.chat

data class Transcript(val state: Int = 0, val text: String = "")
