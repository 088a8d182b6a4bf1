/*
 * Composable list rows for the forum profile screen: a badge card, a reply row and a
 * following/follower row, each drawn with the bbsColors palette. A mapper turns a profile post row
 * into a BPost so the posts tab can reuse the normal post item. Taps go through LocalBbsNav: reply
 * rows open a post, and user rows open that user's profile.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.MilitaryTech
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.belmedex.mtclab.bbs.BBadge
import cn.belmedex.mtclab.bbs.BPost
import cn.belmedex.mtclab.bbs.BProfileRow
import cn.belmedex.mtclab.bbs.BProfileUser

/** 徽章卡：未点亮的半透明。 */
@Composable
internal fun BadgeCard(b: BBadge) {
    val c = bbsColors()
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).alpha(if (b.on) 1f else 0.45f),
        shape = RoundedCornerShape(12.dp),
        color = c.card,
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.MilitaryTech, null, Modifier.size(28.dp), tint = if (b.on) c.gold else c.faint)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(b.name, color = c.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // No description line is drawn when desc is null, empty or whitespace;
                // isNullOrBlank also lets desc be used as non-null here.
                if (!b.desc.isNullOrBlank()) Text(b.desc, color = c.sub, fontSize = 12.5.sp)
            }
        }
    }
}

/** 主页「回复」行：回复摘录 + 所在帖子标题，点开进帖子。 */
@Composable
internal fun ReplyRow(row: BProfileRow) {
    val nav = LocalBbsNav.current
    val c = bbsColors()
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        shape = RoundedCornerShape(12.dp),
        color = c.card,
        onClick = { nav.post(if (row.post > 0) row.post else row.id) },
    ) {
        Column(Modifier.padding(12.dp)) {
            // A null reply text shows as an empty string, and long replies are cut to three lines
            // with an ellipsis.
            Text(row.text.orEmpty(), color = c.text, fontSize = 14.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(6.dp))
            Text(
                listOfNotNull(row.title?.let { "回复于《$it》" }, if (row.floor > 0) "#${row.floor}" else null, relTime(row.created))
                    .joinToString(" · "),
                color = c.faint, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** 关注 / 粉丝行：头像 + 名字，点开对方主页。 */
@Composable
internal fun UserRow(row: BProfileRow) {
    val nav = LocalBbsNav.current
    val c = bbsColors()
    Row(
        Modifier.fillMaxWidth().clickable { nav.user(row.id) }.padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BbsAvatar(row.avatar, row.name, 40.dp)
        Spacer(Modifier.width(10.dp))
        // weight(1f) lets the name take the leftover width, which pushes the AI pill to the right
        // end.
        UserName(row.name.orEmpty(), 15.sp, c.text, Modifier.weight(1f))
        // bot is nullable, so only an explicit true shows the pill; null counts as not a bot.
        if (row.bot == true) Pill("AI", c.accent, c.accentSoft)
    }
}

/** 主页帖子行转成列表用的 [BPost]。 */
internal fun BProfileRow.toPost(): BPost = BPost(
    id = id, title = title.orEmpty(), kind = kind ?: "share", excerpt = excerpt, cover = cover,
    author = author, category = category, tags = tags, views = views, replies = replies, likes = likes,
    pinned = pinned, featured = featured, solved = solved, created = created, active = active,
)
