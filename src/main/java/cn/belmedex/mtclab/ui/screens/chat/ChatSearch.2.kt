package cn.belmedex.mtclab.ui.screens.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** 微信风格搜索栏：左搜索放大镜 + 输入框，右「取消」。进入后自动聚焦并弹键盘。 */
@Composable
private fun SearchBar(
    query: String,
    hint: String,
    onChange: (String) -> Unit,
    onCancel: () -> Unit,
) {
    val wx = wxColors()
    // Remembered so recompositions keep the same requester that the field modifier and the effect
    // share.
    val fr = remember { FocusRequester() }
    // 自动打开键盘：延后 150ms 请求焦点，失败静默
    LaunchedEffect(Unit) {
        // Waiting gives the field time to attach its focusRequester modifier before focus is asked
        // for.
        delay(150)
        // requestFocus throws when the requester is not yet attached to a field, so a failure just
        // leaves the bar unfocused.
        runCatching { fr.requestFocus() }
    }
    Row(
        Modifier
            .fillMaxWidth()
            .background(wx.bar)
            .padding(start = 10.dp, end = 2.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted input takes the leftover width, so 取消 always keeps its natural size.
        Row(
            Modifier
                .weight(1f)
                .clip(RoundedCornerShape(6.dp))
                .background(wx.input)
                .padding(horizontal = 10.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Search, null, Modifier.size(18.dp), tint = wx.sub)
            Spacer(Modifier.width(6.dp))
            Box(Modifier.weight(1f)) {
                // BasicTextField has no placeholder, so the Box stacks the hint beneath the field
                // and draws it only while the query is empty.
                if (query.isEmpty())
                    Text(hint, color = wx.sub, fontSize = 15.sp)
                BasicTextField(
                    value = query, onValueChange = onChange,
                    modifier = Modifier.fillMaxWidth().focusRequester(fr),
                    textStyle = TextStyle(color = wx.text, fontSize = 15.sp),
                    singleLine = true,
                    cursorBrush = SolidColor(wx.green),
                )
            }
        }
        TextButton(onClick = onCancel) {
            Text("取消", color = wx.green, fontSize = 16.sp)
        }
    }
}
