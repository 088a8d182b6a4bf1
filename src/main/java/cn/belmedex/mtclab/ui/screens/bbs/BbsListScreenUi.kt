/*
 * Renders the forum's post list screen plus two reusable pieces, a category pill and a post card.
 * BbsListScreen collects BbsListViewModel's single state object and turns each user action into
 * one model call: type tab, category, tag, sort, search, pull-to-refresh and reaching the list
 * end. The model's new state then drives recomposition. The list is one LazyColumn in which header
 * items come first, followed by the posts, an error or empty placeholder, or a loading footer.
 * Paging is triggered from scroll position, and a resume observer leaves it to the model to decide
 * whether to refresh. PostCard opens a post itself but hands tag and category taps back to its
 * caller.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Sort
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import cn.belmedex.mtclab.bbs.BPost
import cn.belmedex.mtclab.ui.viewmodel.BbsListViewModel

/** 列表排序：服务端 sort 值 → 显示名；"active" 为默认。 */
private val SORTS = listOf("active" to "最近活跃", "new" to "最新发布", "hot" to "最多回复")

/** 帖子类型 Tab：kind 值 → 显示名；空 = 综合（全部）。 */
private val KINDS = listOf("" to "综合", "share" to "技术分享", "help" to "求助提问", "unsolved" to "未处理")

/**
 * 技术论坛首页：类型 Tab、分类、标签筛选、排序、搜索、下拉刷新与翻页；右下「发帖」，顶栏「草稿箱」。
 */
@Composable
fun BbsListScreen(model: BbsListViewModel) {
    val nav = LocalBbsNav.current
    val colors = bbsColors()
    // Both the State holder and its value are kept: the value drives this function, while the
    // holder itself is passed down to the row composables.
    val stateHolder = model.state.collectAsState()
    val state by stateHolder
    val listState = rememberLazyListState()
    // Search mode opens pre-filled when the model already carries a query. The query here is local
    // text and reaches the model only on the keyboard search action.
    var searching by remember { mutableStateOf(state.q.isNotEmpty()) }
    var query by remember { mutableStateOf(state.q) }
    var sortMenu by remember { mutableStateOf(false) }
    val snack = remember { SnackbarHostState() }

    // 回到该页时按全局变更戳静默刷新。
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner, model) {
        // Forwards every ON_RESUME to the model, including the first one after the screen appears;
        // whether that refreshes anything is left to onResume.
        val observer = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) model.onResume() }
        owner.lifecycle.addObserver(observer)
        BbsDraftsLifecycleDisposable(owner.lifecycle, observer)
    }

    // 滚到倒数第 3 条以内时加载下一页。
    val nearEnd by remember {
        derivedStateOf {
            // Gives the index of the last visible item, or 0 when nothing is laid out. The total
            // count includes header and footer items: with 23 items in total, index 20 or later
            // counts as near the end (20 >= 23 - 3).
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            last >= listState.layoutInfo.totalItemsCount - 3
        }
    }
    // Also keyed on the post count, so if the end is still visible after a page arrives, the
    // effect runs again and asks for the next page. The emptiness check keeps it from paging
    // before any posts exist.
    LaunchedEffect(nearEnd, state.posts.size) {
        if (nearEnd && state.posts.isNotEmpty()) model.loadMore()
    }
    // 失败但已有帖子时，只弹提示不遮住列表。
    LaunchedEffect(state.error) {
        // With no posts, the error is shown inline as a retry button instead. Because the effect
        // is keyed on the error, an unchanged error is not shown again.
        val e = state.error
        if (e != null && state.posts.isNotEmpty()) snack.showSnackbar(e)
    }

    // The new-post button opens the composer as help only when the help tab is selected; every
    // other tab, including the combined one, opens it as share.
    Scaffold(
        containerColor = colors.bg,
        snackbarHost = { SnackbarHost(snack) },
        topBar = {
            TopAppBar(
                title = {
                    if (searching) {
                        TextField(
                            value = query,
                            onValueChange = { query = it },
                            placeholder = ComposableSingletonsBbsListScreenKt.searchPlaceholder,
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(onSearch = { model.setQuery(query) }),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else {
                        Text("技术论坛", fontWeight = FontWeight.SemiBold)
                    }
                },
                navigationIcon = {
                    if (searching) {
                        // 关闭搜索：清掉关键词回到完整列表。
                        IconButton(onClick = {
                            searching = false; query = ""
                            if (state.q.isNotEmpty()) model.setQuery("")
                        }, content = ComposableSingletonsBbsListScreenKt.searchBackIcon)
                    }
                },
                actions = {
                    if (!searching) {
                        IconButton(onClick = { searching = true }, content = ComposableSingletonsBbsListScreenKt.searchIcon)
                    }
                    Box {
                        IconButton(onClick = { sortMenu = true }) { Icon(Icons.Outlined.Sort, "排序") }
                        // Lists every sort option, with the one matching state.sort shown in bold.
                        // Picking an option closes the menu before calling setSort.
                        DropdownMenu(expanded = sortMenu, onDismissRequest = { sortMenu = false }) {
                            SORTS.forEach { (k, label) ->
                                DropdownMenuItem(
                                    text = { Text(label, fontWeight = if (state.sort == k) FontWeight.SemiBold else null) },
                                    onClick = { sortMenu = false; model.setSort(k) },
                                )
                            }
                        }
                    }
                    IconButton(onClick = nav.drafts) {
                        // The draft count comes from the meta stats and is 0 when meta or stats is
                        // absent; the badge is hidden at 0.
                        val drafts = state.meta?.stats?.drafts ?: 0
                        BadgedBox(
                            badge = { if (drafts > 0) Badge { Text(drafts.toString()) } },
                            content = ComposableSingletonsBbsListScreenKt.draftsIcon,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.bg),
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = ComposableSingletonsBbsListScreenKt.newPostText,
                icon = ComposableSingletonsBbsListScreenKt.newPostIcon,
                onClick = { nav.compose(0, if (state.kind == "help") "help" else "share") },
            )
        },
    ) { pad ->
        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = model::pullRefresh,
            modifier = Modifier.fillMaxSize().padding(pad),
        ) {
            // The 88 dp bottom padding leaves room below the last card, where the floating
            // new-post button sits.
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 88.dp),
            ) {
                // 类型 Tab
                item(key = "kinds") {
                    // Rebuilt only when the selected kind, the colors or the meta change. The
                    // unsolved count from meta stats, 0 if absent, is passed to the tabs.
                    val tabs = remember(state.kind, colors, state.meta) {
                        KindTabsItem(KINDS, state.kind, colors, model::setKind, state.meta?.stats?.unsolved ?: 0)
                    }
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Tabs are keyed by their kind value and drawn, one per index, by the
                        // remembered tab item.
                        items(KINDS.size, key = { KINDS[it].first }) { idx -> with(tabs) { invoke(idx) } }
                    }
                }
                // 分类
                val cats = state.meta?.categories.orEmpty()
                // The category row appears only once meta supplies at least one category; each
                // chip is keyed by category id.
                if (cats.isNotEmpty()) {
                    item(key = "cats") {
                        LazyRow(
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            items(cats.size, key = { cats[it].id }) { i ->
                                CategoryItem(this, i, cats, colors, model, stateHolder)
                            }
                        }
                    }
                }
                // 标签筛选
                if (state.tag.isNotEmpty()) {
                    // Shown only while a tag filter is active. Tapping anywhere on the chip sets
                    // the tag to empty, which removes this chip.
                    item(key = "tag") {
                        Row(
                            Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
                                .clip(RoundedCornerShape(14.dp)).background(colors.accentSoft)
                                .clickable { model.setTag("") }
                                .padding(horizontal = 10.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("#${state.tag}", color = colors.accent, fontSize = 13.sp)
                            Spacer(Modifier.width(4.dp))
                            ComposableSingletonsBbsListScreenKt.clearTagFilterIcon()
                        }
                    }
                }
                val posts = state.posts
                // Order matters here. An error wins over emptiness, and the empty message needs
                // refreshing, loading and hasNext all to be false. So an empty list that is still
                // loading falls to the else branch and shows only the spinner footer.
                when {
                    posts.isEmpty() && state.error != null -> item(key = "error") {
                        Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                            TextButton(onClick = { model.refresh() }, content = ComposableSingletonsBbsListScreenKt.loadFailedRetryText)
                        }
                    }
                    posts.isEmpty() && !state.refreshing && !state.loading && !state.hasNext -> item(key = "empty") {
                        // The message differs between an active search and a plain empty list.
                        EmptyState(Icons.Outlined.Forum, if (state.q.isNotEmpty()) "没有找到相关帖子" else "这里还没有帖子")
                    }
                    else -> {
                        items(posts.size, key = { posts[it].id }) { i -> PostsItem(this, i, posts, model, stateHolder) }
                        // Shows the footer spinner while a page is loading, or while more pages
                        // exist and some posts are shown. Empty posts with hasNext set but no
                        // loading in progress get no footer.
                        if (state.loading || (state.hasNext && posts.isNotEmpty())) {
                            item(key = "more") {
                                Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                                    CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** 分类筛选胶囊：选中时以分类色描边并加深底色，可带帖子数。 */
@Composable
internal fun CatPill(label: String, color: Color, on: Boolean, count: Int?, onClick: () -> Unit) {
    val c = bbsColors()
    // Selected pills fill with the category color at alpha 0.25 in the dark theme and 0.13 in the
    // light one, with a 1 dp border in that color. Unselected pills use the chip background and a
    // transparent border, so the size stays the same.
    Row(
        Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (on) color.copy(alpha = if (c.dark) 0.25f else 0.13f) else c.chip)
            .border(1.dp, if (on) color else Color.Transparent, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Draws a small dot in the category color, whether or not the pill is selected.
        Box(Modifier.size(7.dp).clip(CircleShape).background(color))
        Spacer(Modifier.width(6.dp))
        Text(label, color = if (on) color else c.text, fontSize = 13.sp, fontWeight = if (on) FontWeight.SemiBold else null)
        // The count is shown only when present and positive, so null and 0 look the same.
        if (count != null && count > 0) {
            Spacer(Modifier.width(4.dp))
            Text(compactNum(count), color = c.faint, fontSize = 11.sp)
        }
    }
}

/**
 * 帖子卡片：作者、时间、分类与状态标记、标题、摘要（搜索时显示命中片段）、标签、浏览/回复/点赞。
 * 点卡片进详情，点标签或分类交给调用方筛选。
 */
@Composable
internal fun PostCard(
    post: BPost,
    searching: Boolean = false,
    onTag: (String) -> Unit = {},
    onCat: () -> Unit = {},
) {
    val nav = LocalBbsNav.current
    val c = bbsColors()
    // The whole card is clickable and opens the post by its id.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 5.dp),
        shape = RoundedCornerShape(14.dp),
        color = c.card,
        onClick = { nav.post(post.id) },
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                UserAvatarOf(post.author, 22.dp)
                Spacer(Modifier.width(6.dp))
                UserName(post.author?.name.orEmpty(), 13.sp, c.sub, Modifier.weight(1f, fill = false))
                Spacer(Modifier.width(6.dp))
                // Uses the last activity time when it is set, otherwise the creation time: with
                // active = 0 and created = T, the card shows T.
                Text(relTime(if (post.active > 0) post.active else post.created), color = c.faint, fontSize = 12.sp)
                Spacer(Modifier.weight(1f))
                CategoryChip(post.category, onClick = onCat)
            }
            Spacer(Modifier.height(8.dp))
            // Status pills: pinned and featured can appear on any post, a solved-or-help pill
            // appears only on help posts, and an unread-reply count appears when positive. With
            // none of these set, the row is empty.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (post.pinned) Pill("置顶", c.accent, c.accentSoft)
                if (post.featured) Pill("精华", c.gold, c.goldSoft)
                if (post.kind == "help") {
                    if (post.solved) Pill("已解决", c.ok, c.okSoft) else Pill("求助", c.help, c.helpSoft)
                }
                if (post.unread > 0) Pill("${post.unread} 条新回复", c.accent, c.accentSoft)
            }
            // Titles of posts already read are drawn in the dimmer sub color.
            Text(
                post.title, color = if (post.read) c.sub else c.text, fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 4.dp),
            )
            // While searching, the matched snippet takes priority, with the excerpt as the
            // fallback when the snippet is null. A blank result hides the line.
            val sub = if (searching) post.snippet ?: post.excerpt else post.excerpt
            if (!sub.isNullOrBlank()) {
                Text(sub, color = c.sub, fontSize = 13.5.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 4.dp))
            }
            val tags = post.tags.orEmpty()
            if (tags.isNotEmpty()) {
                Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Shows at most the first five tags; each one opens the caller's tag filter.
                    tags.take(5).forEach { t ->
                        Text("#$t", color = c.accent, fontSize = 12.sp,
                            modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable { onTag(t) }.padding(horizontal = 2.dp))
                    }
                }
            }
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically) {
                StatItem(Icons.Outlined.Visibility, post.views, c.faint)
                // The reply count is highlighted when the post has unread replies.
                StatItem(Icons.Outlined.ChatBubbleOutline, post.replies, c.faint, highlight = post.unread > 0)
                StatItem(Icons.Outlined.ThumbUp, post.likes, c.faint)
                // The last replier's name is appended only when it is not blank.
                if (!post.last_by.isNullOrBlank()) {
                    Text("${post.last_by} 回复", color = c.faint, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
