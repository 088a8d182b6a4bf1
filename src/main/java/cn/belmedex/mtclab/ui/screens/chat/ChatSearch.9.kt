package cn.belmedex.mtclab.ui.screens.chat

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.belmedex.mtclab.chat.ChatMsg
import cn.belmedex.mtclab.chat.ChatRepository

/** 点筛选标签：再点当前已选的标签则取消筛选。 */
private fun toggleSearchKind(kindValue: String, kind: MutableState<String?>) {
    // A null kind means no filter.
    setSearchKind(kind, if (searchKindOf(kind) == kindValue) null else kindValue)
}

/** 媒体结果点击：图片筛选下打开图片，否则交给另一个处理。 */
private fun openMediaResult(
    openImage: (ChatMsg) -> Unit, msg: ChatMsg, openOther: (ChatMsg) -> Unit, kind: MutableState<String?>,
) {
    if (searchKindOf(kind) == "image") {
        openImage(msg)
    } else {
        openOther(msg)
    }
}

/** 搜索结果列表：文件筛选下显示文件行（点击下载），否则显示消息行；末尾是加载更多行。 */
private fun buildSearchResults(
    pager: SearchPager, kind: MutableState<String?>, colors: WxColors,
    repository: ChatRepository, context: Context, state: ChatRepository.State, cq: String,
    openImage: (ChatMsg) -> Unit, playAudio: (ChatMsg) -> Unit, playVideo: (ChatMsg) -> Unit,
    loadMore: () -> Unit, lazy: LazyListScope,
) {
    if (searchKindOf(kind) == "file") {
        // Rows are keyed by message id; Compose lazy lists throw if two items share a key, so ids
        // in pager.items must be unique.
        lazy.items(pager.items.size, key = { pager.items[it].id }) { i ->
            val msg = pager.items[i]
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().background(colors.bar).clickable(onClick = remember(repository, msg, context) {
                    {
                        val url = repository.fileUrl(msg)
                        // With no file URL the click does nothing.
                        if (url != null) {
                            downloadChatFile(context, url, msg.name ?: "file", repository.authToken())
                        }
                    }
                }).padding(horizontal = 16.dp, vertical = 11.dp),
            ) {
                Icon(Icons.Filled.InsertDriveFile, contentDescription = null, tint = Color(0xFF5B8FF9), modifier = Modifier.size(36.dp))
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(msg.name ?: "文件", color = colors.text, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("${humanSize(msg.size)} · ${state.name(msg.sender)} · ${listTime(msg.at)}", color = colors.sub, fontSize = 12.sp)
                }
            }
            // The divider starts at 64dp, which is 16dp row padding + 36dp icon + 12dp spacer, so
            // it lines up under the text column.
            Box(Modifier.fillMaxWidth().padding(start = 64.dp).height(0.5.dp).background(colors.divider))
        }
        // The empty notice shows only once loading has finished.
        if (!pager.loading && pager.items.isEmpty()) {
            lazy.item { Text("没有文件", color = colors.sub, fontSize = 14.sp, modifier = Modifier.padding(24.dp)) }
        }
    } else {
        lazy.items(pager.items.size, key = { pager.items[it].id }) { i ->
            convSearchItem(pager, repository, state, cq, openImage, playAudio, playVideo, this, i)
        }
        // Unlike the file branch, the empty notice is hidden when the pager holds an error.
        if (!pager.loading && pager.items.isEmpty() && pager.error == null) {
            lazy.item { Text("没有找到相关聊天记录", color = colors.sub, fontSize = 14.sp, modifier = Modifier.padding(16.dp)) }
        }
    }
    // The load-more row is always appended, after either list.
    lazy.item { MoreRow(pager, loadMore) }
}
