package cn.belmedex.mtclab.wenxian

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Change handler for the annotation search text.
private fun annSearchTextChange(state: MutableState<String>): (String) -> Unit =
    { text -> setAnnSearchText(state, text) }

@Composable
private fun FlowRowScope.annFilterRow(
    selectedColor: String, colorState: MutableState<String>,
    prefs: SharedPreferences, groupColors: Map<String, Int>, annGroup: MutableState<Boolean>,
) {
    // An empty selectedColor means no color filter, so this chip shows as selected.
    FilterChip(
        selected = selectedColor.isEmpty(),
        onClick = { setAnnSelectedColor(colorState, "") },
        label = { Text("全部", fontSize = 12.sp) }
    )

    // Chips follow WX_COLORS order rather than map order, and a color appears only if groupColors
    // has an entry for it; the label shows that entry's count.
    val existingColors = WX_COLORS.filter { it in groupColors }
    for (color in existingColors) {
        FilterChip(
            selected = selectedColor == color,
            onClick = { setAnnSelectedColor(colorState, if (selectedColor == color) "" else color) },
            label = { Text("${WX_COLOR_CN[color]} ${groupColors[color]}") },
            leadingIcon = {
                Box(Modifier.size(12.dp).clip(CircleShape).background(Color(wxColor(color))))
            }
        )
    }

    // The preference is written after the toggle so it saves the new value; apply() persists it
    // asynchronously.
    FilterChip(
        selected = isAnnGroupEnabled(annGroup),
        onClick = {
            setAnnGroupEnabled(annGroup, !isAnnGroupEnabled(annGroup))
            prefs.edit().putBoolean("annGroup", isAnnGroupEnabled(annGroup)).apply()
        },
        label = { Text("分组", fontSize = 12.sp) },
        leadingIcon = {
            Icon(Icons.Filled.GridView, null, Modifier.size(14.dp))
        }
    )
}

// Binds an index to a click callback.
private fun annItemClick(onClick: (Int) -> Unit, index: Int): () -> Unit =
    { onClick(index) }
