/*
 * Plain data record of a comment; six of eight fields are nullable.
 */
package cn.belmedex.mtclab.labrec

data class LrComment(
    val id: Int,
    val parent: Int?,
    val author: LrUser?,
    val body: String,
    val deleted: Boolean?,
    val created: String?,
    val mine: Boolean?,
    val can_delete: Boolean?,
)
