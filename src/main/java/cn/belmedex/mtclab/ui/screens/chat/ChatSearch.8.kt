package cn.belmedex.mtclab.ui.screens.chat

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.belmedex.mtclab.chat.ChatMsg
import cn.belmedex.mtclab.chat.ChatRepository
import cn.belmedex.mtclab.chat.VideoThumbs
import coil.compose.AsyncImage
import coil.request.ImageRequest

// 搜索对话框主体：搜索条、类型按钮、结果列表 / 缩略图网格
@Composable
private fun convSearchContent(
    colors: WxColors, onBack: () -> Unit,
    query: String, pager: SearchPager, onLoadMore: () -> Unit,
    onItemClick: (ChatMsg) -> Unit, onFileOpen: (ChatMsg) -> Unit,
    context: Context, repository: ChatRepository, repoState: ChatRepository.State,
    onFilterChange: (String) -> Unit,
    searchTextState: MutableState<String>, typeState: MutableState<String?>,
) {
    // These delegate to caller-owned state, so the text and type outlive this composable.
    var searchText by searchTextState
    var type by typeState
    Column(Modifier.fillMaxSize().background(colors.dialogBg)) {
        // 填搜索词自动取消类型过滤
        SearchBar(searchText, "搜索", remember { { v: String -> searchText = v; if (v.isNotBlank()) type = null } }, onBack)

        // 类型按钮（查询为空时显示）
        if (query.isEmpty()) {
            // The buttons are hidden while a query is active, and a non-blank search text clears
            // the type.
            Row(
                Modifier.fillMaxWidth().background(colors.bar).padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top,
            ) {
                // These keys must match the "image", "video" and "file" comparisons that choose
                // the grid or list branch below.
                listOf("image" to "图片", "video" to "视频", "file" to "文件").forEach { (t, lab) ->
                    val sel = type == t
                    Text(lab, Modifier.clip(RoundedCornerShape(14.dp))
                        .background(if (sel) colors.green.copy(0.12f) else Color.Transparent)
                        .clickable { selectType(t, typeState) }
                        .padding(horizontal = 18.dp, vertical = 6.dp),
                        color = if (sel) colors.green else colors.text, fontSize = 15.sp,
                        fontWeight = if (sel) FontWeight.Medium else FontWeight.Normal)
                }
            }
        }

        if (query.isEmpty() && type == null) {
            Text("输入关键词搜索本聊天的文字和文件名，或按 图片 / 视频 / 文件 查看", Modifier.padding(24.dp), color = colors.sub, fontSize = 13.sp)
        } else if (type == "image" || type == "video") {
            // The empty text appears only after loading ends, so it never flashes during the first
            // fetch. The grid is still composed below it.
            if (!pager.loading && pager.items.isEmpty()) {
                Text(if (type == "image") "没有图片" else "没有视频", Modifier.padding(24.dp), color = colors.sub, fontSize = 14.sp)
            }
            // 图片/视频：4 列缩略图网格
            LazyVerticalGrid(columns = GridCells.Fixed(4), modifier = Modifier.weight(1f).padding(2.dp)) {
                // Cells are keyed by message id so each cell keeps its image or thumbnail state
                // when pages are appended. Ids must be unique, because Compose lazy grids reject
                // duplicate keys.
                items(pager.items.size, key = { pager.items[it].id }) { i ->
                    val m = pager.items[i]
                    // Keyed on the index, so this runs once when a cell first enters composition,
                    // not on every recomposition.
                    LaunchedEffect(i) { prefetchItem(i, pager, onLoadMore) }
                    Box(Modifier.padding(2.dp).aspectRatio(1f).clip(RoundedCornerShape(3.dp))
                        .background(Color(0xFF222222)).clickable { openItem(onItemClick, m, onFileOpen, typeState) },
                        contentAlignment = Alignment.Center) {
                        if (type == "image") {
                            // The Authorization header is added only when authToken() returns
                            // non-null. Otherwise the request is sent without it.
                            val req = ImageRequest.Builder(context).data(repository.fileUrl(m))
                                .apply { repository.authToken()?.let { addHeader("Authorization", "Token $it") } }
                                .crossfade(true).build()
                            AsyncImage(model = req, contentDescription = "图片",
                                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        } else {
                            // 视频缩略图（先取 VideoThumbs 缓存）
                            val thumb by produceState<Bitmap?>(
                                initialValue = VideoThumbs.cached("m${m.id}"), key1 = m.id) { value = thumbLoader(context, m, repository) }
                            // The thumbnail stays null on a cache miss until the loader returns.
                            // Until then only the play badge shows.
                            thumb?.let {
                                Image(bitmap = it.asImageBitmap(), contentDescription = "视频",
                                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                            }
                            // Box draws later children on top, so the play badge always sits over
                            // the thumbnail.
                            Box(Modifier.size(30.dp).clip(CircleShape).background(Color(0x88000000)), contentAlignment = Alignment.Center) {
                                Icon(Icons.Filled.PlayArrow, null, modifier = Modifier.size(20.dp), tint = Color.White)
                            }
                        }
                    }
                }
            }
        } else {
            // 文本 / 文件：结果列表
            LazyColumn(modifier = Modifier.weight(1f)) {
                // This branch covers type "file" and a non-empty query with no type set.
                resultsList(pager, typeState, colors, repository, context, repoState, query, onItemClick, onFileOpen, onFilterChange, onLoadMore)
            }
        }
    }
}
