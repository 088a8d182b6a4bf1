package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// The section card: a surface that wraps its content in a padded column.
// In dark mode it gets a thin border in the line color.
@Composable
fun SectionCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    val colors = bbsColors()
    // Caller modifiers come before fillMaxWidth, so any padding they add becomes an outer margin.
    // With no shadow, light mode separates the card only by its fill color.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = colors.card,
        border = if (colors.dark) BorderStroke(1.dp, colors.line) else null,
        shadowElevation = 0.dp
    ) {
        // The 16dp inset sits inside the surface, so content never touches the rounded edge or
        // border.
        Column(Modifier.padding(16.dp), content = content)
    }
}
