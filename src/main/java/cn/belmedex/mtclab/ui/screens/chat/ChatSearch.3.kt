package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.belmedex.mtclab.chat.ChatRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
private fun SectionTitle(text: String) {
    val colors = wxColors()
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.bg_0d7)
            .padding(start = 16.dp, top = 12.dp, end = 0.dp, bottom = 6.dp),
        color = colors.sub_0d7,
        fontSize = 13.sp,
    )
}

/** 服务器搜索状态：query/conv/kind 变化（防抖）重置并取首页，返回值的第二项拉下一页。 */
@Composable
private fun rememberServerSearch(
    repository: ChatRepository,
    query: String,
    conv: Int?,
    kind: String?,
): Pair<SearchPager, () -> Unit> {
    val pager = remember { SearchPager() }
    val scope = rememberCoroutineScope()
    // A change to query, conv or kind cancels this effect, including its delay, so only the last
    // value typed within 400 ms reaches the server. The reset below runs at once, so stale results
    // disappear before the new ones arrive.
    LaunchedEffect(query, conv, kind) {
        pager.items = emptyList()
        pager.next = 0
        pager.error = null
        // A blank query with no kind filter leaves the results empty and sends no request.
        if (query.isBlank() && kind == null) {
            return@LaunchedEffect
        }
        delay(400)
        pager.loading = true
        val resp = repository.search(query.trim(), conv, kind)
        pager.loading = false
        if (resp.ok) {
            pager.items = resp.messages
            // A next value of 0 means no further pages, which hides the "more" row.
            pager.next = if (resp.more) resp.next else 0
        } else {
            pager.error = resp.error
        }
    }
    // Keyed on the search inputs so the lambda never loads pages for an earlier query.
    val more = remember(scope, repository, query, conv, kind) {
        {
            // Skips the call while a request is running, so two page loads never overlap.
            if (!pager.loading && pager.next > 0) {
                scope.launch { loadMore(pager, repository, query, conv, kind) }
            }
        }
    }
    return pager to more
}

@Composable
private fun MoreRow(pager: SearchPager, onMore: () -> Unit) {
    val colors = wxColors()
    // Branch order matters. The spinner replaces the button, and an error shows only when no next
    // page is pending.
    when {
        pager.loading -> Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = colors.sub_0d7,
                strokeWidth = 2.dp,
            )
        }

        pager.next > 0 -> Text(
            text = "继续搜索更早的记录",
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onMore() }
                .padding(16.dp),
            color = colors.green_0d7,
            fontSize = 14.sp,
        )

        pager.error != null -> Text(
            text = pager.error!!,
            modifier = Modifier.padding(16.dp),
            color = colors.red_0d7,
            fontSize = 14.sp,
        )
    }
}
