package cn.belmedex.mtclab.cal

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * A dialog that covers the whole window. Back (and, when [dismissOnOutsideClick], a tap outside)
 * calls [onBack]; [currentPageKey] tags the page so it can be found (e.g. in tests).
 */
@Composable
fun FullScreenDialog(
    dismissOnOutsideClick: Boolean = true,
    currentPageKey: String? = null,
    onBack: () -> Unit,
    content: @Composable () -> Unit,
) {
    Dialog(
        onDismissRequest = onBack,
        properties = DialogProperties(
            dismissOnClickOutside = dismissOnOutsideClick,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .let { m -> currentPageKey?.let { m.testTag(it) } ?: m },
        ) { content() }
    }
}
