package cn.belmedex.mtclab.labrec

import androidx.compose.runtime.MutableState

/**
 * Tap handler of a file tile: opens the gallery over [fs] at index [k].
 */
internal class GalleryOpenClick(
    private val fs: List<LrFile>,
    private val k: Int,
    private val gal: MutableState<Pair<List<LrFile>, Int>?>,
) : () -> Unit {

    override fun invoke() {
        // k is not range-checked here and must be a valid index of fs.
        gal.value = fs to k
    }
}
