/*
 * Turns an Int callback into navigation: each post id it receives is opened with nav.post.
 */
package cn.belmedex.mtclab.ui.screens.bbs

internal class PostIdAction(private val nav: BbsNav) : (Int) -> Unit {
    override fun invoke(postId: Int) {
        nav.post(postId)
    }
}
