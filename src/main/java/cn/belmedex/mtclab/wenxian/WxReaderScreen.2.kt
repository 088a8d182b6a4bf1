package cn.belmedex.mtclab.wenxian

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Small state readers and writers, the page-scroll launcher, and the dropdown menu items
// with their click handlers.
private fun fontSizeOf(s: MutableFloatState) = s.floatValue
private fun toolOf(s: MutableState<WxTool>) = s.value
private fun colorOf(s: MutableState<String>) = s.value
private fun panelOf(s: MutableState<Panel>) = s.value
private fun annOf(s: MutableState<WxAnn?>) = s.value
private fun pageLayoutOf(s: MutableState<Pair<Int, FloatArray>>) = s.value
private fun flashOf(s: MutableState<Int?>) = s.value
private fun styleMenuShown(s: MutableState<Boolean>) = s.value
private fun setStyleMenuShown(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun toolMenuShown(s: MutableState<Boolean>) = s.value
private fun setToolMenuShown(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun pageIndexOf(s: MutableState<Int?>) = s.value
private fun settingsShown(s: MutableState<Boolean>) = s.value
private fun setSettingsShown(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun menuShown(s: MutableState<Boolean>) = s.value
private fun setMenuShown(s: MutableState<Boolean>, v: Boolean) { s.value = v }

// Scrolls to page p (1-based); if an annotation id is given, flashes it for 1.4 s.
fun goPage(scope: CoroutineScope, listState: LazyListState, flash: MutableState<Int?>, p: Int, id: Int? = null) {
    scope.launch {
        // Pages are 1-based but list items are 0-based, so page 3 scrolls to item 2; p of 0 or
        // below clamps to the first item.
        listState.animateScrollToItem((p - 1).coerceAtLeast(0))
        if (id != null) {
            // The flash is set only after the scroll animation finishes, so the highlight appears
            // once the page is on screen.
            setFlash(flash, id)
            kotlinx.coroutines.delay(1400)
            // Clearing to null after 1400 ms ends the highlight.
            setFlash(flash, null)
        }
    }
}

@Composable
private fun ColumnScope.WxReaderScreenMenu(
    fontSize: MutableFloatState,
    menuShown: MutableState<Boolean>,
    styleMenuShown: MutableState<Boolean>,
    toolMenuShown: MutableState<Boolean>
) {
    DropdownMenuItem(
        text = { Text("批注样式") },
        onClick = { setMenuShown(menuShown, false); setStyleMenuShown(styleMenuShown, true) }
    )
    DropdownMenuItem(
        text = { Text("批注工具") },
        onClick = { setMenuShown(menuShown, false); setToolMenuShown(toolMenuShown, true) }
    )
    DropdownMenuItem(
        text = { Text("字号 重置") },
        onClick = { setMenuShown(menuShown, false); setFontSize(fontSize, 1f) }
    )
}

private fun selectTool(v: WxTool, selected: MutableState<WxTool>) = setTool(selected, v)

private fun selectColor(v: String, prefs: SharedPreferences, colorState: MutableState<String>) {
    setColor(colorState, v)
    // The state is updated first so the UI changes at once; apply() writes the "color" key in the
    // background.
    prefs.edit().putString("color", v).apply()
}
