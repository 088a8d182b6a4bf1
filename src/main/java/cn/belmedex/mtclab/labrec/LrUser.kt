/*
 * Holds a user id with optional name, avatar and n fields.
 */
package cn.belmedex.mtclab.labrec

data class LrUser(val id: Int, val name: String?, val avatar: String?, val n: Int? = null)
