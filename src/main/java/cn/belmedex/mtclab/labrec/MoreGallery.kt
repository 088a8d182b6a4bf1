/*
 * Closes the more menu and, only when s has files, opens the gallery on them at index 0. If files
 * is null or empty, gal is left as it was.
 */
package cn.belmedex.mtclab.labrec

import androidx.compose.runtime.MutableState

class MoreGallery(
    private val s: LrSub,
    private val more: MutableState<Boolean>,
    private val gal: MutableState<Pair<List<LrFile>, Int>?>,
) : () -> Unit {
    override fun invoke() {
        more.value = false
        if (!s.files.isNullOrEmpty()) gal.value = s.files to 0
    }
}
