/*
 * Provides a post content-type function that returns null for every post.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import cn.belmedex.mtclab.bbs.BPost

private val PostsNullDefault: (BPost) -> Any? = { null }
