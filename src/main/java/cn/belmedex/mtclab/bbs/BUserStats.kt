/*
 * Holds a user's forum counters; every count defaults to zero when absent.
 */
package cn.belmedex.mtclab.bbs

data class BUserStats(
  val posts: Int = 0,
  val replies: Int = 0,
  val accepted: Int = 0,
  val reactions: Int = 0,
  val followers: Int = 0,
  val following: Int = 0,
  val reputation: Int = 0,
  val featured: Int = 0,
)
