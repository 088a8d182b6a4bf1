package cn.belmedex.mtclab.ui.screens.bbs

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.belmedex.mtclab.bbs.BBlock
import cn.belmedex.mtclab.bbs.BbsRepository

private fun getBlockFlag3(state: MutableState<Boolean>): Boolean { return state.value }
private fun setBlockFlag4(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getBlockFlag10(state: MutableState<Boolean>): Boolean { return state.value }
private fun setBlockFlag11(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun openBlockLink(block: BBlock, context: Context, repository: BbsRepository?) {
    // A block without an href does nothing when tapped.
    val href = block.href ?: return
    // The raw href is opened when there is no repository or when abs returns null.
    openExternal(context, repository?.abs(href) ?: href)
}
private fun getBlockFlag21(state: MutableState<Boolean>): Boolean { return state.value }
private fun setBlockFlag22(state: MutableState<Boolean>, value: Boolean) { state.value = value }
@Composable
fun CodeBlock(code: String, lang: String) {
    val c = bbsColors()
    val context = LocalContext.current
    // Clip comes before background so the fill follows the rounded corners; swapping them would
    // paint square corners.
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(c.codeBg),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank language still shows a "code" label, and weight(1f) keeps the copy button at
            // the right edge.
            Text(
                text = lang.ifBlank { "code" },
                modifier = Modifier.weight(1f),
                color = Color(0xFF8B949E),
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
            )
            // Copies the whole code string, including any part scrolled out of view.
            TextButton(
                onClick = { copyText(context, code, "代码已复制") },
                contentPadding = PaddingValues(horizontal = 8.dp),
            ) { Text("复制") }
        }
        // The horizontal scroll gives the text unbounded width, so long lines scroll instead of
        // wrapping.
        Text(
            text = code,
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
            color = c.codeText,
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 20.sp,
        )
    }
}
