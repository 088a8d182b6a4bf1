/*
 * Wraps a pick callback and a fixed kind string as a no-argument click action.
 */
package cn.belmedex.mtclab.ui.screens.bbs

private class KindPick(
    private val onPick: (String) -> Unit,
    private val k: String,
) : () -> Unit {
    override fun invoke() = onPick(k)
}
