/*
 * Renders a forum user's profile from BbsProfileViewModel state as one LazyColumn: header, tab
 * row, then rows for the chosen tab. Every tab except badges goes through model.setTab and is
 * paged with model.load, driven by a near-end scroll check. Badges are only a local flag that
 * lists user.badges without a request. Model toasts are shown in a snackbar and cleared
 * afterwards. ProfileHeader holds the follow, message and drafts actions, and ProfileStat draws
 * each count.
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
import cn.belmedex.mtclab.ui.viewmodel.BbsProfileViewModel

/** 主页 Tab：服务端 tab 值 → 显示名；「徽章」取自资料本身，不再请求。 */
private val PROFILE_TABS = listOf(
    "posts" to "帖子", "replies" to "回复", "following" to "关注", "followers" to "粉丝", "badges" to "徽章",
)

/** 论坛用户主页：资料头（关注 / 私信 / 草稿箱）、统计、Tab 分页列表。 */
@Composable
fun BbsProfileScreen(model: BbsProfileViewModel) {
    val nav = LocalBbsNav.current
    val colors = bbsColors()
    val state by model.state.collectAsState()
    val toast by model.toast.collectAsState()
    val snack = remember { SnackbarHostState() }
    // listState is shared by the LazyColumn and the nearEnd check below.
    val listState = rememberLazyListState()
    // 「徽章」只在本地切换，不发请求。
    var showBadges by remember { mutableStateOf(false) }
    val user = state.user

    // showSnackbar suspends until the snackbar is dismissed, and only then is model.toast reset to
    // null, so each message is shown once. The reset changes the key and relaunches the effect,
    // which does nothing for null.
    LaunchedEffect(toast) {
        toast?.let { snack.showSnackbar(it); model.toast.value = null }
    }
    // derivedStateOf notifies readers only when the boolean flips, not on every scroll change of
    // the layout info.
    val nearEnd by remember {
        derivedStateOf {
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            // This is true once the last visible index is within three of the end; with 20 items,
            // that means index 17 or later. An empty list gives 0 >= -3, so it is already true
            // before anything is loaded.
            last >= listState.layoutInfo.totalItemsCount - 3
        }
    }
    // rows.size is a key so that the check runs again after a page arrives, even if nearEnd stayed
    // true. The guard skips loading on the badge tab, on the last page (hasNext false) and while a
    // request is already running.
    LaunchedEffect(nearEnd, state.rows.size, showBadges) {
        if (nearEnd && !showBadges && state.hasNext && !state.loading) model.load(state.page + 1)
    }

    Scaffold(
        containerColor = colors.bg,
        snackbarHost = { SnackbarHost(snack) },
        topBar = {
            TopAppBar(
                title = { Text(user?.name.orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { IconButton(onClick = nav.back, content = topBarBackIcon) },
                actions = {
                    if (user?.is_me == true) {
                        // Settings are shown only on the user's own profile, and they open that
                        // path as a web page.
                        IconButton(onClick = { nav.web("/bbs/settings/") }, content = settingsIcon)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.bg),
            )
        },
    ) { pad ->
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(bottom = 24.dp)) {
            // Present from the start (empty until the user loads), so the list stays at its top.
            item(key = "head") { if (user != null) ProfileHeader(user, model) }
            item(key = "tabs") {
                // Badges selects the last tab (index 4). Otherwise the tab whose key matches
                // state.tab is selected, and an unknown key (index -1) is clamped to 0, the posts
                // tab.
                val idx = if (showBadges) PROFILE_TABS.lastIndex else PROFILE_TABS.indexOfFirst { it.first == state.tab }.coerceAtLeast(0)
                PrimaryScrollableTabRow(selectedTabIndex = idx, containerColor = colors.bg, edgePadding = 8.dp) {
                    PROFILE_TABS.forEachIndexed { i, (k, label) ->
                        Tab(selected = i == idx, onClick = {
                            if (k == "badges") showBadges = true else { showBadges = false; model.setTab(k) }
                        }, text = { Text(label) })
                    }
                }
            }
            if (showBadges) {
                // Badges come straight from the loaded profile, sorted with
                // BbsProfileBadgeComparator; a null user gives an empty list and the empty state.
                val badges: List<Any?> = user?.badges.orEmpty().sortedWith(BbsProfileBadgeComparator())
                if (badges.isEmpty()) item { EmptyState(Icons.Outlined.MilitaryTech, "还没有徽章") }
                val badgeItem = BbsProfileBadgeItem(badges)
                // The list is typed Any?, so the key lambda casts each element to BBadge to read
                // its key.
                items(badges.size, key = BbsProfileItemKey2({ (it as BBadge).key }, badges)) { i -> badgeItem.invoke(this, i) }
            } else {
                val rows = state.rows
                // replies use reply rows, following and followers use user rows, and any other tab
                // value, including posts, falls back to post rows; none of these items has a key.
                when (state.tab) {
                    "replies" -> {
                        val row = BbsProfileReplyItem(rows)
                        items(rows.size) { i -> row(this, i) }
                    }
                    "following", "followers" -> {
                        val row = BbsProfileUserItem(rows)
                        items(rows.size) { i -> row(this, i) }
                    }
                    else -> {
                        val row = BbsProfilePostItem(rows)
                        items(rows.size) { i -> row(this, i) }
                    }
                }
                // The loading row follows the existing rows while a page is in flight. The empty
                // state shows only when nothing is loading and there are no rows, and it uses
                // state.error as its text when there is one.
                if (state.loading) item(key = "loading", content = loadingItem)
                else if (rows.isEmpty()) item(key = "empty") {
                    EmptyState(Icons.Outlined.Forum, state.error ?: "这里还是空的")
                }
            }
        }
    }
}

/** 资料头：头像、名字、加入时间、统计；本人显示草稿箱，他人显示关注与私信。 */
@Composable
private fun ProfileHeader(user: BProfileUser, model: BbsProfileViewModel) {
    val nav = LocalBbsNav.current
    val c = bbsColors()
    SectionCard(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BbsAvatar(user.avatar, user.name, 60.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                UserName(user.name.orEmpty(), 19.sp, c.text)
                // The sub line joins "@username" and "<joined> 加入" with " · " and skips nulls;
                // when both are null it is empty and not drawn.
                val sub = listOfNotNull(user.username?.let { "@$it" }, user.joined?.let { "$it 加入" }).joinToString(" · ")
                if (sub.isNotEmpty()) Text(sub, color = c.faint, fontSize = 12.5.sp)
                if (user.bot == true) Pill("AI", c.accent, c.accentSoft, Modifier.padding(top = 4.dp))
            }
        }
        val st = user.stats
        // The stats row is left out entirely when the profile has no stats.
        if (st != null) {
            Spacer(Modifier.height(14.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                ProfileStat("帖子", st.posts)
                ProfileStat("回复", st.replies)
                ProfileStat("被采纳", st.accepted)
                ProfileStat("获赞", st.reactions)
                ProfileStat("粉丝", st.followers)
                ProfileStat("声望", st.reputation)
            }
        }
        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Your own profile gets only the drafts button. For others, both follow buttons call
            // model.follow(), with the outlined "已关注" style when already following, and the
            // message button opens chat with user.id.
            if (user.is_me) {
                FilledTonalButton(onClick = nav.drafts, content = draftsButtonContent)
            } else {
                if (user.following) {
                    OutlinedButton(onClick = { model.follow() }) { Text("已关注", fontSize = 13.sp) }
                } else {
                    Button(onClick = { model.follow() }, content = followButtonContent)
                }
                OutlinedButton(onClick = { nav.chat(user.id) }, content = privateMessageButtonContent)
            }
        }
    }
}

@Composable
private fun ProfileStat(label: String, n: Int) {
    val c = bbsColors()
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The count is passed through compactNum before display.
        Text(compactNum(n), color = c.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(label, color = c.faint, fontSize = 11.5.sp)
    }
}
