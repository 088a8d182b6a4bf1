/*
 * Holds the board screens' navigation callbacks; each defaults to a no-op, so callers supply only
 * the routes they handle.
 */
package cn.belmedex.mtclab.ui.screens.bbs

internal class BbsNav(
    val back: () -> Unit = {},
    val post: (Int) -> Unit = {},
    val user: (Int) -> Unit = {},
    val compose: (Int, String) -> Unit = { _, _ -> },
    val drafts: () -> Unit = {},
    val web: (String) -> Unit = {},
    val chat: (Int) -> Unit = {},
    val search: () -> Unit = {},
)
