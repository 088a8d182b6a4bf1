/*
 * Plain folder record in which every field except id may be null.
 */
package cn.belmedex.mtclab.wenxian

data class WxFolder(val id: Int, val parent_id: Int?, val name: String?, val n: Int?)
