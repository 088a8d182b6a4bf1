package cn.belmedex.mtclab.wenxian

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card that displays one annotation,
// with its colour mark, kind, author, page, text and comment.
@Composable
private fun AnnCard(ann: WxAnn, showPage: Boolean, onOpen: (WxAnn) -> Unit, onMore: (WxAnn) -> Unit) {
    OutlinedCard(
        shape = RoundedCornerShape(12.dp),
        modifier = Modifier.fillMaxWidth().clickable { onOpen(ann) },
    ) {
        Column(
            Modifier.padding(start = 12.dp, end = 4.dp, top = 8.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(9.dp).clip(CircleShape).background(Color(wxColor(ann.color))))
                Spacer(Modifier.width(6.dp))
                // Only an explicit false counts as someone else's note, so null is shown like your
                // own. A missing author still leaves the " · " separator.
                val who = if (ann.mine == false) (ann.author ?: "") + " · " else ""
                // Unknown kinds show their raw key. Only private == true adds the tag. A null or
                // zero comment count adds nothing, while 3 adds " · 💬3".
                val kind = (WX_KIND_CN[ann.kind] ?: ann.kind) +
                    (if (ann.`private` == true) " · 私密" else "") +
                    ((ann.n_comments ?: 0).takeIf { it > 0 }?.let { " · 💬$it" } ?: "")
                Text(who + kind, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // This weight pushes the page label and menu button to the far end.
                Spacer(Modifier.weight(1f))
                if (showPage) {
                    Text("p.${ann.page}", fontSize = 11.5.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                }
                IconButton(onClick = { onMore(ann) }, modifier = Modifier.size(32.dp)) {
                    Icon(Icons.Default.MoreVert, contentDescription = "更多")
                }
            }
            // Null or blank text drops the whole quote row, bar included.
            ann.text?.takeIf { it.isNotBlank() }?.let {
                // The Min intrinsic height gives the 3 dp bar a bounded height equal to the text,
                // so fillMaxHeight matches the quoted lines. The extra 8 dp end padding plus the
                // column's 4 dp gives 12 dp, the same as the start inset.
                Row(Modifier.height(IntrinsicSize.Min).padding(end = 8.dp), verticalAlignment = Alignment.Top) {
                    Box(Modifier.width(3.dp).fillMaxHeight().background(Color(wxColor(ann.color))))
                    Text(it, fontSize = 13.5.sp, maxLines = 4, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 8.dp))
                }
            }
            ann.comment?.takeIf { it.isNotBlank() }?.let {
                Text(it, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(end = 8.dp))
            }
        }
    }
}
