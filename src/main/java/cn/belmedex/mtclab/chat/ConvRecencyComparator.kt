/*
 * Sorts by a wrapped comparator first, and breaks its ties by latest activity with the newest
 * first.
 */
package cn.belmedex.mtclab.chat

import kotlin.comparisons.compareValues

/** 先按外层比较器，相同时按最近活动时间倒序。 */
internal class ConvRecencyComparator<T : ChatConv>(
    private val thenByDescending: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val c = thenByDescending.compare(a, b)
        if (c != 0) return c
        // Activity is the later of the conversation's at and its last message's at, and a missing
        // last message counts as 0; with a at 5 and b at 9 this gives compare(9, 5) > 0, so b
        // sorts first.
        val ta = maxOf(b.at, b.last?.at ?: 0L)
        val tb = maxOf(a.at, a.last?.at ?: 0L)
        return compareValues(ta, tb)
    }
}
