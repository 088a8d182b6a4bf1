/*
 * Orders chat messages by ascending id using compareValues, so lower ids sort first.
 */
package cn.belmedex.mtclab.chat

import kotlin.comparisons.compareValues

/** apply：按 id 正序排序。 */
internal class ApplyMsgIdComparator : Comparator<ChatMsg> {
    override fun compare(a: ChatMsg, b: ChatMsg): Int = compareValues(a.id, b.id)
}
