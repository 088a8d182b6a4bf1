/*
 * Requests focus once on first composition, and the Unit key keeps recomposition from running it
 * again.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.focus.FocusRequester

@Composable
fun RequestFocusOnStart(focus: FocusRequester) {
    LaunchedEffect(Unit) { focus.requestFocus() }
}
