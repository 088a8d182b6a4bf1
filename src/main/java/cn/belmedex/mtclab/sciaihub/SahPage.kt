/*
 * Groups a list of SahArticle items with page, has_next and total values.
 */
package cn.belmedex.mtclab.sciaihub

data class SahPage(
    val articles: List<SahArticle>,
    val page: Int,
    val has_next: Boolean,
    val total: Int
)
