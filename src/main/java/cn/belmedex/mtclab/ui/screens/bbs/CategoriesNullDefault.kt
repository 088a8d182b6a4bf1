/*
 * Provides a category content-type function that returns null for every category.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import cn.belmedex.mtclab.bbs.BCategory

private val CategoriesNullDefault: (BCategory) -> Any? = { null }
