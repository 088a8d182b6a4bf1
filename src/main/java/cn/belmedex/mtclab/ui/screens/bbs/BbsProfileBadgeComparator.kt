package cn.belmedex.mtclab.ui.screens.bbs

import cn.belmedex.mtclab.bbs.BBadge

/** Lit badges first: a straight `on` desc. */
internal class BbsProfileBadgeComparator<T> : Comparator<T> {
    /**
     * Casts both sides, so it only works on lists of BBadge. Equal values return 0 and keep their
     * order.
     */
    override fun compare(a: T, b: T): Int = compareValues((b as BBadge).`on`, (a as BBadge).`on`)
}
