/*
 * Holds one blog entry; every field has a default, and only category may be null.
 */
package cn.belmedex.mtclab.ui.screens.home

data class HxBlog(val id: Int = 0, val title: String = "", val author: String = "", val time: String = "", val category: String? = null)
