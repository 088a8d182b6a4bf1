/*
 * Orders chat messages by ascending id, for use when loading cached messages.
 */
package cn.belmedex.mtclab.chat

import kotlin.comparisons.compareValues

/** loadCache：按 id 正序排序。 */
internal class LoadCacheMsgIdComparator : Comparator<ChatMsg> {
    override fun compare(a: ChatMsg, b: ChatMsg): Int = compareValues(a.id, b.id)
}
