/*
 * Holds one reading entry; journal, year, page, pages and updated may be null, and annotations
 * defaults to zero.
 */
package cn.belmedex.mtclab.ui.screens.home

data class HxReading(val id: Int = 0, val title: String = "", val journal: String? = null, val year: Int? = null, val page: Int? = null, val pages: Int? = null, val annotations: Int = 0, val updated: String? = null)
