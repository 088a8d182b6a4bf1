/*
 * Orders conversations by pinned value in descending order, because swapping the arguments
 * reverses compareValues.
 */
package cn.belmedex.mtclab.chat

import kotlin.comparisons.compareValues

/**
 * 会话排序：置顶优先。
 */
internal class ConvPinnedComparator<T : ChatConv> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues(b.pinned, a.pinned)
}
