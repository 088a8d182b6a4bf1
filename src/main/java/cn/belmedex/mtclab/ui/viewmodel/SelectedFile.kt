/*
 * Groups a picked file's Uri with its name and size as one value.
 */
package cn.belmedex.mtclab.ui.viewmodel

import android.net.Uri

data class SelectedFile(
    val uri: Uri,
    val name: String,
    val size: Long
)
