/*
 * Wraps a user search reply: a success flag plus a nullable user list.
 */
package cn.belmedex.mtclab.bbs

data class BUsersResp(val ok: Boolean = false, val users: List<BUser>? = null)
