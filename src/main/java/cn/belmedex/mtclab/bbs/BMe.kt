/*
 * Holds an id, optional name and avatar, and an su flag defaulting false.
 */
package cn.belmedex.mtclab.bbs

data class BMe(val id: Int = 0, val name: String? = null, val avatar: String? = null, val su: Boolean = false)
