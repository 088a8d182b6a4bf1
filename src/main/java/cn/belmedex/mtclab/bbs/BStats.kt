/*
 * Holds four integer counts (posts, unsolved, drafts, reports), each defaulting to zero.
 */
package cn.belmedex.mtclab.bbs

data class BStats(val posts: Int = 0, val unsolved: Int = 0, val drafts: Int = 0, val reports: Int = 0)
