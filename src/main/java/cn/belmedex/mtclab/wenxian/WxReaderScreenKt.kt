package cn.belmedex.mtclab.wenxian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.belmedex.mtclab.ui.components.MarkdownText

@Composable
private fun AiPanel(
    readerState: WxReaderState,
    model: WxReaderViewModel,
) {
    val listState = rememberLazyListState()
    Surface {
        LazyColumn(
            state = listState,
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Items are looked up by index rather than by key, because the retry check needs idx
            // to recognise the last message.
            items(count = readerState.msgs.size) { idx ->
                val msg = readerState.msgs[idx]
                // Any role other than "user" is drawn as an assistant bubble.
                if (msg.role == "user") {
                    Column(
                        Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.End
                    ) {
                        // The quote line appears only for a non-blank quote. The page suffix is
                        // added only when page is set, so quote "abc" with page 5 shows 「abc」 p.5.
                        msg.quote?.takeIf { it.isNotBlank() }?.let { q ->
                            val loc = msg.page?.let { " p.$it" }.orEmpty()
                            Text(
                                "「$q」$loc",
                                fontSize = 12.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.padding(bottom = 2.dp)
                            )
                        }
                        Surface(
                            color = MaterialTheme.colorScheme.primaryContainer,
                            shape = RoundedCornerShape(14.dp, 4.dp, 14.dp, 14.dp),
                        ) {
                            Text(
                                msg.content,
                                Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                                fontSize = 14.sp
                            )
                        }
                    }
                } else {
                    // assistant 气泡：浅色背景
                    Surface(
                        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f),
                        shape = RoundedCornerShape(4.dp, 14.dp, 14.dp, 14.dp),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Column(Modifier.padding(12.dp)) {
                            when {
                                msg.content.isEmpty() -> Row(verticalAlignment = Alignment.CenterVertically) {
                                    // 空内容：显示状态文本与转圈
                                    CircularProgressIndicator(
                                        Modifier.size(14.dp),
                                        strokeWidth = 2.dp
                                    )
                                    Spacer(Modifier.width(8.dp))
                                    // When status is empty, the text falls back to "正在思考", so the
                                    // spinner never shows without a label.
                                    Text(
                                        readerState.status.ifEmpty { "正在思考" },
                                        fontSize = 13.sp,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }

                                else -> {
                                    MarkdownText(
                                        // 【p.3】→[p.3](wxpage:3)
                                        text = msg.content.replace(Regex("【p\\.?\\s*(\\d+)】")) { "[p.${it.groupValues[1]}](wxpage:${it.groupValues[1]})" },
                                    )
                                    // The retry button is hidden on the last message while a reply
                                    // is busy, since that message is still being filled. It is
                                    // also hidden on any message whose content starts with "⚠".
                                    if (!(readerState.busy && idx == (readerState.msgs.size - 1)) && !msg.content.startsWith(
                                            "⚠"
                                        )
                                    ) {
                                        Row(
                                            Modifier.padding(top = 4.dp),
                                            horizontalArrangement = Arrangement.Start,
                                            verticalAlignment = Alignment.Top,
                                        ) {
                                            TextButton(
                                                onClick = { model.retry(msg) },
                                                contentPadding = PaddingValues(
                                                    horizontal = 8.dp,
                                                    vertical = 0.dp
                                                )
                                            ) { Text("重试", fontSize = 11.sp) }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
