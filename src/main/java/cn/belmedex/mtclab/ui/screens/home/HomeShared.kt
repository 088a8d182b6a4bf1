/*
 * Shared helpers and composables for the home screen. It builds the shortcut entries from HomeNav
 * callbacks, formats names, greetings, today's date and relative times, and maps activity type
 * strings to a label, icon, colour and detail route. EntriesSection lays the entries out in an
 * EntryCell grid that collapses to two rows and stores its expanded flag in the "home_ui"
 * preferences. ActivityItem combines typeMeta and relTime into one feed row, scheduleOf chooses
 * which calendar events the schedule card shows, and hm formats event times. Skin tokens from
 * LocalSkinTokens decide the shapes, fonts and colours throughout.
 */
package cn.belmedex.mtclab.ui.screens.home

import android.content.Context
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Article
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.Biotech
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.Comment
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.LocalLibrary
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.belmedex.mtclab.R
import cn.belmedex.mtclab.cal.CalEvent
import cn.belmedex.mtclab.data.model.RecentActivity
import cn.belmedex.mtclab.data.model.User
import cn.belmedex.mtclab.ui.theme.skin.AvatarKind
import cn.belmedex.mtclab.ui.theme.skin.LocalSkinTokens
import cn.belmedex.mtclab.ui.theme.skin.Skin
import cn.belmedex.mtclab.ui.theme.skin.SkinTag
import cn.belmedex.mtclab.ui.theme.skin.skinAvatarShape
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/** 首页常用功能入口；OSS 仅对员工显示 */
fun homeEntries(nav: HomeNav, staff: Boolean): List<HomeEntry> = buildList {
    // The list order is the grid order. With the default four columns, the first eight entries
    // (calendar through SCI Hub) fill the two collapsed rows and stay visible without expanding.
    // The position also picks each cell's palette colour.
    add(HomeEntry("日历", Icons.Outlined.CalendarMonth, onClick = nav.calendar))
    add(HomeEntry("文献工坊", Icons.Outlined.LocalLibrary, onClick = nav.wenxian))
    add(HomeEntry("实验记录", Icons.Outlined.Science, onClick = nav.labrec))
    add(HomeEntry("消息", Icons.AutoMirrored.Outlined.Chat, onClick = nav.chats))
    add(HomeEntry("文章", Icons.AutoMirrored.Outlined.Article, onClick = nav.articles))
    add(HomeEntry("技术论坛", Icons.Outlined.Forum, onClick = nav.bbs))
    add(HomeEntry("AI 助手", Icons.Outlined.SmartToy, onClick = nav.ai))
    add(HomeEntry("SCI Hub", Icons.Outlined.AutoStories, onClick = nav.sciHub))
    add(HomeEntry("实验", Icons.Outlined.Biotech, onClick = nav.experiments))
    add(HomeEntry("任务", Icons.Outlined.Assignment, onClick = nav.tasks))
    add(HomeEntry("通知", Icons.Outlined.Notifications, onClick = nav.notices))
    add(HomeEntry("团队", Icons.Outlined.Groups, onClick = nav.team))
    add(HomeEntry("文献助手", Icons.AutoMirrored.Outlined.MenuBook, onClick = nav.literature))
    // This entry uses a drawable resource instead of a vector icon, and EntryCell prefers the
    // drawable when it is set.
    add(HomeEntry("论文库", drawable = R.drawable.ic_book, onClick = nav.papers))
    // Non-staff users get 14 entries and staff get 15, so with four columns 6 or 7 entries are
    // hidden while collapsed.
    if (staff) {
        add(HomeEntry("OSS", Icons.Outlined.CloudUpload, onClick = nav.oss))
    }
}

/**
 * Both week lists run Monday first, so index DayOfWeek.value - 1 matches them, since Monday is 1
 * and Sunday is 7.
 */
val WEEK_FULL = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
val WEEK_FULL2 = listOf("星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日")

/**
 * The last name and first name are joined with no separator, for example "王" + "明" gives "王明". If
 * both are null or the join is blank, it falls back to displayName, then to username when
 * displayName is blank. A null user gives an empty string.
 */
fun displayName(u: User?): String =
    u?.let { listOfNotNull(it.lastName, it.firstName).joinToString("").trim().ifEmpty { it.displayName.ifBlank { it.username } } }.orEmpty()

/**
 * The device's local hour is bucketed: 5–10 morning, 11–12 noon, 13–17 afternoon, 18–22 evening,
 * and 23 through 4 late night. For example, 12:59 has hour 12 and gives 中午好.
 */
fun greeting(): String {
    val h = LocalTime.now().hour
    return when (h) {
        in 5..10 -> "早上好"
        in 11..12 -> "中午好"
        in 13..17 -> "下午好"
        in 18..22 -> "晚上好"
        else -> "夜深了"
    }
}

fun todayLabel(): String {
    val d = LocalDate.now()
    // This gives month, day and weekday, such as "3月7日 星期五". dayOfWeek.value minus one indexes
    // WEEK_FULL2.
    return "${d.monthValue}月${d.dayOfMonth}日 ${WEEK_FULL2[d.dayOfWeek.value - 1]}"
}

/** 相对时间：刚刚 / N 分钟前 / N 小时前 / 昨天 HH:mm / M月D日 / yyyy-MM-dd */
fun relTime(iso: String): String {
    // It first parses with an offset and converts to the system zone. Next it reads the first 19
    // characters as a local date-time in the system zone, which drops fractional seconds from
    // strings without an offset. If both fail, it returns the first ten characters unchanged.
    val created = runCatching { OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()) }.getOrNull()
        ?: runCatching { LocalDateTime.parse(iso.take(19)).atZone(ZoneId.systemDefault()) }.getOrNull()
        ?: return iso.take(10)
    val now = ZonedDateTime.now()
    // A timestamp in the future gives negative minutes and so shows 刚刚.
    val mins = Duration.between(created, now).toMinutes()
    return when {
        mins < 1 -> "刚刚"
        // Minutes are checked before the calendar day, so 30 minutes ago across midnight still
        // shows "30 分钟前" rather than 昨天.
        mins < 60 -> "${mins} 分钟前"
        // On the same day, hours are truncated, so 135 minutes gives "2 小时前".
        created.toLocalDate() == now.toLocalDate() -> "${mins / 60} 小时前"
        // Yesterday shows the time of day. Older dates in the same year show only month and day,
        // and earlier years show the full ISO date.
        created.toLocalDate() == now.toLocalDate().minusDays(1) -> "昨天 " + created.format(DateTimeFormatter.ofPattern("HH:mm"))
        created.year == now.year -> "${created.monthValue}月${created.dayOfMonth}日"
        else -> created.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
    }
}

/** 动态 type → 中文标签 / 图标 / 着色 */
@Composable
fun typeMeta(type: String): Triple<String, ImageVector, Color> {
    // Matching is case-insensitive and accepts the English or the Chinese type name. An unknown
    // type gets the generic 动态 label, an Info icon and the outline colour. It is composable
    // because it reads LocalSkinTokens and the MaterialTheme colours.
    val tokens = LocalSkinTokens.current
    val c = MaterialTheme.colorScheme
    return when (type.lowercase()) {
        "notice", "通知" -> Triple("通知", Icons.Outlined.Notifications, tokens.warn)
        "article", "文章" -> Triple("博文", Icons.AutoMirrored.Outlined.Article, tokens.catLit)
        "experiment", "实验" -> Triple("实验", Icons.Outlined.Science, tokens.catExp)
        "task", "任务" -> Triple("任务", Icons.Outlined.Assignment, c.secondary)
        "paper", "论文" -> Triple("论文", Icons.AutoMirrored.Outlined.MenuBook, tokens.catMeet)
        "comment", "评论" -> Triple("评论", Icons.Outlined.Comment, c.tertiary)
        else -> Triple("动态", Icons.Outlined.Info, c.outline)
    }
}

/** 点击动态 → 跳对应详情；不能跳就不跳 */
fun openActivity(a: RecentActivity, nav: HomeNav) {
    // Only article, experiment and task navigate, passing the activity id. These type strings must
    // stay aligned with typeMeta's.
    when (a.type.lowercase()) {
        "article", "文章" -> nav.articleDetail(a.id)
        "experiment", "实验" -> nav.experimentDetail(a.id)
        "task", "任务" -> nav.taskDetail(a.id)
        // 其它类型不跳
    }
}

/** 顶栏圆形图标按钮，可带未读角标 */
@Composable
fun HeaderButton(icon: ImageVector, desc: String, badge: Int, container: Color, tint: Color, onClick: () -> Unit, tag: String? = null) {
    // The outer box carries the start padding and hosts both the circle and the badge. The badge
    // aligns to its top end and is offset slightly outward.
    Box(Modifier.padding(start = 6.dp)) {
        // The testTag is added only when a tag is given. Otherwise an empty Modifier keeps the
        // chain unchanged.
        Box(
            modifier = Modifier.size(42.dp).clip(CircleShape).background(container).clickable(onClick = onClick)
                .then(if (tag != null) Modifier.testTag(tag) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = desc, modifier = Modifier.size(21.dp), tint = tint)
        }
        // A zero or negative count hides the badge. Counts above 99 show "99+", and the 17 dp
        // minimum width grows with the text.
        if (badge > 0) {
            // 角标只作显示，不可点
            Box(
                modifier = Modifier.align(Alignment.TopEnd).offset(x = 3.dp, y = (-2).dp)
                    .heightIn(min = 17.dp).widthIn(min = 17.dp)
                    .clip(RoundedCornerShape(50)) // 50% 圆角：胶囊形
                    .background(MaterialTheme.colorScheme.error)
                    .padding(horizontal = 4.dp), contentAlignment = Alignment.Center,
            ) { Text(if (badge > 99) "99+" else "$badge", color = MaterialTheme.colorScheme.onError, fontSize = 10.sp, fontWeight = FontWeight.Bold, lineHeight = 10.sp) }
        }
    }
}

/**
 * 常用功能网格（图标 + 名称）。默认只显示两行；超出时标题行可点，展开/收起全部，
 * 展开状态保存在 SharedPreferences。
 */
@Composable
fun EntriesSection(entries: List<HomeEntry>, columns: Int = 4, modifier: Modifier = Modifier, title: String = "常用功能") {
    val ctx = LocalContext.current
    // remember keeps a single SharedPreferences handle across recompositions.
    val prefs = remember { ctx.getSharedPreferences("home_ui", Context.MODE_PRIVATE) }
    // 初值取自 SharedPreferences
    var expanded by rememberSaveable { mutableStateOf(prefs.getBoolean("entries_expanded", false)) }
    // The arrow animates between 0° when collapsed and 180° when expanded.
    val chevron by animateFloatAsState(if (expanded) 180f else 0f, label = "entriesChevron")
    val tokens = LocalSkinTokens.current
    val c = MaterialTheme.colorScheme
    // 折叠时显示两行
    val previewCount = columns * 2
    // The toggle appears only when there are strictly more than two full rows. Exactly 8 entries
    // with 4 columns shows everything with no header action.
    val hasMore = entries.size > previewCount
    // This is the number hidden when collapsed, for example 15 entries and 4 columns give 7. It
    // can be negative but is shown only when hasMore is true.
    val in2Rows = entries.size - previewCount
    // Without extra entries, the full list is shown whatever the expanded value.
    val shown = if (expanded || !hasMore) entries else entries.take(previewCount)
    // animateContentSize animates the height change when rows are added or removed on toggle.
    Column(modifier.then(Modifier.animateContentSize())) {
        // 标题行：有更多项时整行可点，切换展开
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                .then(if (hasMore) Modifier.clickable(onClickLabel = if (expanded) "收起常用功能" else "展开常用功能") {
                    // The flip happens before the write, so apply() stores the new value. The
                    // write is asynchronous.
                    expanded = !expanded
                    prefs.edit().putBoolean("entries_expanded", expanded).apply()
                } else Modifier)
                .padding(horizontal = 4.dp, vertical = 10.dp)
                .heightIn(min = 28.dp),
        ) {
            Text(title, fontWeight = FontWeight.Bold, fontFamily = tokens.headingFont, style = MaterialTheme.typography.titleMedium)
            // The weighted spacer pushes the count label and arrow to the end of the row.
            Spacer(Modifier.weight(1f))
            // 剩余项数 / 收起 + 箭头
            if (hasMore) {
                Text(
                    if (expanded) "收起" else "更多 ${in2Rows} 项",
                    color = c.primary,
                    style = MaterialTheme.typography.labelLarge,
                )
                Icon(
                    Icons.Outlined.ExpandMore, contentDescription = null,
                    modifier = Modifier.size(20.dp).rotate(chevron), tint = c.primary,
                )
            }
        }
        // 按列数分行，末行用 Spacer 补齐
        Column {
            // chunked splits the entries into rows of columns items, with a shorter last row. For
            // example, 15 entries become rows of 4, 4, 4 and 3, and the repeat adds one spacer so
            // the last three cells keep full-row widths.
            shown.chunked(columns).forEach { rowItems ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    rowItems.forEach { e ->
                        EntryCell(e, entries.indexOf(e), Modifier.weight(1f))
                    }
                    repeat(columns - rowItems.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

/** 单个常用功能格子：按序号轮换配色的图标块 + 名称 */
@Composable
fun EntryCell(e: HomeEntry, index: Int, modifier: Modifier) {
    val tokens = LocalSkinTokens.current
    val c = MaterialTheme.colorScheme
    // The palette cycles through four container/content pairs by index. For example, index 5 gives
    // 5 % 4 = 1, the tertiary pair.
    val palette = listOf(
        c.primaryContainer to c.onPrimaryContainer,
        c.tertiaryContainer to c.onTertiaryContainer,
        c.secondaryContainer to c.onSecondaryContainer,
        tokens.accent to tokens.onAccent,
    )
    // This is a var because the GLASS and NOTEBOOK skins override the background below.
    var (bg, fg) = palette[index % palette.size]
    Column(
        modifier.clip(RoundedCornerShape(14.dp)).clickable(onClick = e.onClick).padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The drawable takes priority. An entry without a drawable must have an icon, or the !!
        // throws.
        val painter: Painter = e.drawable?.let { painterResource(it) }
            ?: rememberVectorPainter(e.icon!!)
        // 按皮肤取图标块形状
        val iconShape: Shape = when (tokens.skin) {
            // The expressive skin takes its shape from skinAvatarShape, sized to the 50 dp tile.
            Skin.EXPRESSIVE -> skinAvatarShape(AvatarKind.TOOL, 50.dp)
            Skin.NOTEBOOK -> RoundedCornerShape(4.dp)
            else -> RoundedCornerShape(16.dp)
        }
        // 毛玻璃半透明底；速记本去底色
        if (tokens.skin == Skin.GLASS) bg = bg.copy(alpha = 0.55f)
        // NOTEBOOK replaces the background entirely, and GLASS only lowers its alpha to 0.55.
        if (tokens.skin == Skin.NOTEBOOK) bg = Color.Transparent
        // Paper skins add a 1 dp rule-coloured border in the same shape and tint the icon with
        // primary instead of the palette colour.
        Box(
            Modifier.size(50.dp).clip(iconShape).background(bg)
                .then(if (tokens.isPaper) Modifier.border(1.dp, tokens.rule, iconShape) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            Icon(painter, contentDescription = e.label, modifier = Modifier.size(24.dp),
                tint = if (tokens.isPaper) c.primary else fg)
        }
        Spacer(Modifier.height(6.dp))
        Text(e.label, style = MaterialTheme.typography.labelMedium, color = c.onSurface, maxLines = 1)
    }
}

/** 单条动态（图标 / 标题 / 类型标签 / 作者+时间） */
@Composable
fun ActivityItem(a: RecentActivity, onClick: () -> Unit) {
    // The label, icon and colour all come from typeMeta for the activity's type string.
    val (label, icon, color) = typeMeta(a.type)
    val tokens = LocalSkinTokens.current
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tile uses the type colour at 12% alpha behind the full-colour icon, with sharper
        // corners on paper skins.
        Box(
            modifier = Modifier.size(40.dp).clip(RoundedCornerShape(if (tokens.isPaper) 4.dp else 12.dp)).background(color.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, contentDescription = null, modifier = Modifier.size(21.dp), tint = color) }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // Titles wrap to two lines and then end with an ellipsis. Paper skins use the heading
            // font.
            Text(a.title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium,
                fontFamily = if (tokens.isPaper) tokens.headingFont else null,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(2.dp))
            // 类型标签 + 「作者 · 时间」，过长省略
            Row(verticalAlignment = Alignment.CenterVertically) {
                SkinTag(label, color)
                Spacer(Modifier.width(6.dp))
                // relTime reads the clock during composition, so the text reflects the time of the
                // last recomposition.
                Text(
                    "${a.author} · ${relTime(a.time)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** 错误提示行（错误容器色 + 重试按钮，加载中禁用） */
@Composable
fun HomeError(err: String, loading: Boolean, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    // The error text takes the remaining width, and the retry button sits at the end.
    Surface(modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.errorContainer) {
        Row(
            Modifier.padding(start = 14.dp, end = 6.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(err, color = MaterialTheme.colorScheme.onErrorContainer, modifier = Modifier.weight(1f).padding(vertical = 10.dp))
            // Retry is disabled while loading is true and enabled otherwise.
            TextButton(onClick = onRetry, enabled = !loading) { Text("重试") }
        }
    }
}

/**
 * 日程卡：今天未完成的按开始时间升序、已完成的排后面；今天没有未完成且明天有日程时改显示明天。
 * 最多 [max] 项。
 */
internal fun scheduleOf(d: HomeData, max: Int = 3): Triple<String, List<CalEvent>, Boolean> {
    // Pending events from today are sorted by start. Completed events are appended after them in
    // their given order.
    val pendingToday = d.today.filter { !it.completed }.sortedBy { it.start }
    // Tomorrow is used only when today has no pending events and tomorrow is non-empty. For
    // example, if today has only completed events and tomorrow is empty, today's completed events
    // are still shown.
    val useTomorrow = pendingToday.isEmpty() && d.tomorrow.isNotEmpty()
    val pool = if (useTomorrow) d.tomorrow else (pendingToday + d.today.filter { it.completed })
    // The third value reports whether tomorrow was chosen. take(max) truncates, so a max of 0
    // yields an empty list, and tomorrow's events keep their given order.
    return Triple(if (useTomorrow) "明天的日程" else "今日日程", pool.take(max), useTomorrow)
}

/** epoch ms → "HH:mm"（按给定时区） */
fun hm(ms: Long, zone: ZoneId): String =
    Instant.ofEpochMilli(ms).atZone(zone).format(DateTimeFormatter.ofPattern("HH:mm"))
