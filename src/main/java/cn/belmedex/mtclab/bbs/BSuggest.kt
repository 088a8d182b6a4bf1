/*
 * Carries an ok flag, optional error, and a suggested category with tags.
 */
package cn.belmedex.mtclab.bbs

data class BSuggest(val ok: Boolean = false, val error: String? = null,
                    val category: Int = 0, val category_name: String? = null, val tags: List<String>? = null)
