package cn.belmedex.mtclab.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged

/** Whether the list shows one of its last three items (time to ask for the next page), on each change. */
fun LazyListState.nearEnd(): Flow<Boolean> = snapshotFlow {
    val info = layoutInfo
    val last = info.visibleItemsInfo.lastOrNull()?.index ?: 0
    info.totalItemsCount > 0 && last >= info.totalItemsCount - 3
}.distinctUntilChanged()

/** The spinner a paged list shows at its foot while the next page loads. */
@Composable
fun LoadingMoreFooter() {
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
    }
}
