/*
 * One home shortcut: a label, an optional vector or drawable icon, and its click action.
 */
package cn.belmedex.mtclab.ui.screens.home

import androidx.compose.ui.graphics.vector.ImageVector

data class HomeEntry(
    val label: String,
    val icon: ImageVector? = null,
    val drawable: Int? = null,
    val onClick: () -> Unit,
)
