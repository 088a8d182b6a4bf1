/*
 * Provides a content-type function that returns null for any kind string.
 */
package cn.belmedex.mtclab.ui.screens.bbs

private val KindTabsNullDefault: (String) -> Any? = { null }
