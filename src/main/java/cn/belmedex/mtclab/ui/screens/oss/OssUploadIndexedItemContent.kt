/*
 * Draws one row of the upload file list as a full-width Card and leaves the card's contents to
 * OssUploadCardContent. The row's file is looked up by index in the list captured at construction,
 * and both the index and the file are passed on.
 */
package cn.belmedex.mtclab.ui.screens.oss

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import cn.belmedex.mtclab.ui.viewmodel.OssUploadViewModel
import cn.belmedex.mtclab.ui.viewmodel.SelectedFile

internal class OssUploadIndexedItemContent(
    private val items: List<SelectedFile>,
    private val viewModel: OssUploadViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within the bounds of items, so the lazy list's item count has to come
        // from this same list or this lookup throws.
        val file = items[index]
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
            )
        ) {
            OssUploadCardContent(
                viewModel = viewModel,
                index = index,
                file = file,
            )
        }
    }
}
