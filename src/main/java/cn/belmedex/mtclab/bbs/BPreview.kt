/*
 * Preview result: an ok flag defaulting to false plus a nullable list of blocks.
 */
package cn.belmedex.mtclab.bbs

data class BPreview(val ok: Boolean = false, val blocks: List<BBlock>? = null)
