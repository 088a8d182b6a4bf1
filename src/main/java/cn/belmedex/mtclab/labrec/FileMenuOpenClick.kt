package cn.belmedex.mtclab.labrec

import androidx.compose.runtime.MutableState

/**
 * Opens the context menu of file [f].
 */
internal class FileMenuOpenClick(
    private val f: LrFile,
    private val fileMenu: MutableState<LrFile?>,
) : () -> Unit {

    override fun invoke() {
        // Replaces any file already set, so only one file menu is open at a time.
        fileMenu.value = f
    }
}
