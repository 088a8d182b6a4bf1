/*
 * Builds the top-bar pieces of a Compose library screen and adds two formatters for sizes and
 * roles. The back button and the search bar share one MutableState<Boolean> for search mode: the
 * bar shows an editable query while it is true, and a title with a stats line while it is false.
 * Leaving search through the back button also clears the model's query. A lifecycle observer asks
 * the view model to refresh each time the owner resumes.
 */
package cn.belmedex.mtclab.wenxian

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.belmedex.mtclab.ui.shell.LocalNavChrome

// Texts of the back button and the search field
private const val backCd = "返回"
private const val searchPlaceholder = "搜索标题 / 年份"

// Compose state readers and writers
private fun libState(state: State<WxLibState>): WxLibState = state.value

private fun isSearching(state: MutableState<Boolean>): Boolean = state.value

private fun setSearching(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isFlag2(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isFlag3(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag3(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isFlag4(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag4(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun paper1(state: MutableState<WxPaper?>): WxPaper? = state.value

private fun paper2(state: MutableState<WxPaper?>): WxPaper? = state.value

private fun paper3(state: MutableState<WxPaper?>): WxPaper? = state.value

// Refreshes the model whenever the owner resumes; the observer is removed on dispose.
private fun resumeObserver(
    owner: androidx.lifecycle.LifecycleOwner,
    model: WxLibraryViewModel,
    scope: androidx.compose.runtime.DisposableEffectScope,
): androidx.compose.runtime.DisposableEffectResult {
    // Only ON_RESUME triggers the refresh; every other lifecycle event is ignored.
    val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
        if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) model.onResume()
    }
    owner.lifecycle.addObserver(observer)
    return scope.onDispose { owner.lifecycle.removeObserver(observer) }
}

@Composable
private fun backButton(
    model: WxLibraryViewModel,
    function: () -> Unit,
    state: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Shown while searching, or when this screen is not a top-level destination.
    if (isSearching(state) || !LocalNavChrome.current.topLevel) {
        // While searching, a click ends search mode and resets the query to an empty string, so
        // the list does not stay filtered after the field disappears. Otherwise the click runs the
        // supplied callback.
        IconButton(onClick = {
            if (isSearching(state)) { setSearching(state, false); model.setQuery("") }
            else function()
        }) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = backCd)
        }
    }
}

@Composable
private fun searchBar(
    model: WxLibraryViewModel,
    state: androidx.compose.runtime.MutableState<Boolean>,
    uiState: State<WxLibState>,
) {
    if (isSearching(state)) {
        val q = libState(uiState).q
        // The field's text is read from the model's q and each edit is sent back through setQuery,
        // so the model state, not the field, holds the query.
        TextField(
            value = q, onValueChange = model::setQuery,
            placeholder = { Text(searchPlaceholder) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            colors = TextFieldDefaults.colors(focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent),
        )
    } else {
        Column(horizontalAlignment = Alignment.Start) {
            Text("文献工坊", fontWeight = FontWeight.SemiBold)
            // The stats line appears only when st is non-null. A null total, used or quota shows
            // as 0, so a missing used value reads as 1 KB through fmtSize.
            libState(uiState).st?.let { st ->
                val t = st.total
                val u = st.used
                val q = st.quota
                Text(
                    "${t ?: 0} 篇 · 已用 ${fmtSize(u ?: 0L)} / ${fmtSize(q ?: 0L)}",
                    fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Uses 1024-based thresholds, with one decimal place for GB and MB; for example, 1572864 bytes
 * gives "1.5 MB". Below 1 MB, integer division yields whole KB with a floor of 1, so 500 bytes
 * gives "1 KB" and 3000 bytes gives "2 KB".
 */
fun fmtSize(b: Long): String =
    if (b >= 1024 * 1024 * 1024) "%.1f GB".format(b / (1024.0 * 1024 * 1024))
    else if (b >= 1024 * 1024) "%.1f MB".format(b / (1024.0 * 1024))
    else "${(b / 1024).coerceAtLeast(1)} KB"

// Display label for a shared-access role; anything else counts as the user's own.
fun roleCn(r: String?): String = when (r) {
    "edit" -> "可编辑"; "annotate" -> "可批注"; "read" -> "只读"; else -> "我的"
}
