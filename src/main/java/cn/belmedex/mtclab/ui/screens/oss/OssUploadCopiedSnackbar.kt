/*
 * Shows a snackbar with a fixed message and suspends until it is dismissed.
 */
package cn.belmedex.mtclab.ui.screens.oss

import androidx.compose.material3.SnackbarHostState

internal suspend fun showCopiedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("链接已复制")
}
