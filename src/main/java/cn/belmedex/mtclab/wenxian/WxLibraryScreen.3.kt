package cn.belmedex.mtclab.wenxian

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

@Composable
private fun ColumnScope.SortMenu(
    model: WxLibraryViewModel,
    state: State<WxLibState>,
    expanded: MutableState<Boolean>,
) {
    // Each item's click handler is remembered per model and key, so it stays the same lambda
    // across recompositions.
    listOf(
        "added" to "最近导入",
        "opened" to "最近阅读",
        "year" to "发表年份",
        "title" to "标题",
    ).forEach { (key, label) ->
        val selectSort = remember(model, key) {
            {
                expanded.value = false
                model.setSort(key)
            }
        }
        DropdownMenuItem(
            text = { Text((if (state.value.sort == key) "✓ " else "　") + label) },
            onClick = selectSort,
        )
    }
}

// Closes the menu, then opens the system picker for PDF documents.
private fun openPdfPicker(
    launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    menuExpanded: MutableState<Boolean>,
) {
    menuExpanded.value = false
    launcher.launch(arrayOf("application/pdf"))
}

private fun androidx.compose.foundation.lazy.LazyListScope.FolderItems(
    folders: List<WxFolder>,
    state: State<WxLibState>,
    model: WxLibraryViewModel,
) {
    val st = state.value.st
    // A zero starred count is hidden, but the total shows whenever stats exist, even zero.
    val starred = st?.starred?.takeIf { it > 0 }
    val tabs = listOf(
        "" to ("全部" + (st?.total?.let { " $it" } ?: "")),
        "recent" to "最近阅读",
        "starred" to ("星标" + (starred?.let { " $it" } ?: "")),
        "unfiled" to "未分类",
        "shared" to "与我共享",
    )
    // The count is appended only when it is present and positive.
    val folderEntries = folders.map { folder ->
        folder.id.toString() to "📁 ${folder.name}" +
            (folder.n?.takeIf { it > 0 }?.let { " $it" }.orEmpty())
    }
    // Folder keys are their numeric ids and tab keys are never all digits, so an all-digit key
    // always means a folder and list keys stay distinct. A tab counts as selected only while no
    // folder is chosen.
    items(tabs + folderEntries, key = { it.first }) { (key, label) ->
        WxChip(
            label = label,
            selected = if (key.isNotEmpty() && key.all { it.isDigit() }) state.value.folderId == key.toInt() else state.value.folderId == null && state.value.filter == key,
            onClick = { model.selectFilter(key) },
        )
    }
}

private fun confirmImportDoi(
    doiDialog: MutableState<Boolean>,
    doi: MutableState<String>,
    model: WxLibraryViewModel,
) {
    doiDialog.value = false
    model.importDoi(doi.value)
}

private fun confirmCreateFolder(
    folderDialog: MutableState<Boolean>,
    folderName: MutableState<String>,
    model: WxLibraryViewModel,
) {
    folderDialog.value = false
    model.createFolder(folderName.value)
}

private fun deletePaper(
    paper: WxPaper,
    model: WxLibraryViewModel,
    selected: MutableState<WxPaper?>,
) {
    // The selection is cleared before the delete request is issued.
    selected.value = null
    model.delete(paper)
}
