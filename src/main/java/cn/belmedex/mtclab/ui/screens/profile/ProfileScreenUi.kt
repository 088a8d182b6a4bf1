/*
 * Renders the signed-in user's profile hub: a header card with name and email, an optional weekly
 * attendance tile, grouped navigation rows for account, content and app settings, and a logout
 * card guarded by a confirmation dialog. ProfileScreen collects state from two Hilt view models
 * and hands plain values down to private composables. ProfileViewModel supplies the user and
 * attendance, and PhoneBindViewModel supplies the phone binding status. Every card and row reads
 * LocalSkinTokens, so colors, fonts and backgrounds follow the active skin. No navigation happens
 * here: each row only invokes the callback it was given, and onLogout runs only after the dialog
 * is confirmed.
 */
package cn.belmedex.mtclab.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.Article
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.belmedex.mtclab.data.model.User
import cn.belmedex.mtclab.ui.shell.LocalNavChrome
import cn.belmedex.mtclab.ui.theme.skin.LocalSkinTokens
import cn.belmedex.mtclab.ui.theme.skin.Skin
import cn.belmedex.mtclab.ui.theme.skin.SkinAvatar
import cn.belmedex.mtclab.ui.theme.skin.SkinCard
import cn.belmedex.mtclab.ui.theme.skin.SkinLinearProgress
import cn.belmedex.mtclab.ui.theme.skin.SkinTag
import cn.belmedex.mtclab.ui.viewmodel.PhoneBindViewModel
import cn.belmedex.mtclab.ui.viewmodel.ProfileViewModel
import cn.belmedex.mtclab.update.AppUpdater

/**
 * Entry composable for the profile tab. viewModel defaults to a Hilt instance, while
 * PhoneBindViewModel is always obtained inside the body, so only the profile model can be supplied
 * by a caller. Only the settings, logout and back callbacks are required; the other navigation
 * callbacks default to no-ops, so omitting one gives a row that does nothing when tapped.
 */
@Composable
fun ProfileScreen(
    viewModel: ProfileViewModel = hiltViewModel(),
    onNavigateToSettings: () -> Unit,
    onNavigateToExperiments: () -> Unit = {},
    onNavigateToTasks: () -> Unit = {},
    onNavigateToAttendance: () -> Unit = {},
    onNavigateToArticles: () -> Unit = {},
    onNavigateToPhone: () -> Unit = {},
    onNavigateToAppearance: () -> Unit = {},
    onLogout: () -> Unit,
    onBack: () -> Unit,
) {
    val uiState by viewModel.uiState.collectAsState()
    // currentUser starts as null until its flow emits, which is why the header below falls back to
    // uiState.user.
    val currentUser by viewModel.currentUser.collectAsState(initial = null)
    // Dialog visibility is kept with remember rather than rememberSaveable, so it resets to hidden
    // whenever this composable leaves composition.
    var showLogoutDialog by remember { mutableStateOf(false) }
    val phoneBind: PhoneBindViewModel = hiltViewModel()
    val phoneUi by phoneBind.ui.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Reloads the phone binding status on every ON_RESUME so the phone row reflects changes made
    // on another screen, for example after binding a number and navigating back. Adding an
    // observer to an already-resumed lifecycle replays ON_RESUME, so this also performs the first
    // load. Keying on lifecycleOwner re-registers it if the owner changes, and onDispose removes
    // it so load is not called after the screen is gone.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, ev -> if (ev == Lifecycle.Event.ON_RESUME) phoneBind.load() }
        lifecycleOwner.lifecycle.addObserver(obs)
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }
    val tk = LocalSkinTokens.current
    // nav.topLevel decides whether the back arrow is shown; as a top-level destination the screen
    // gets no back button.
    val nav = LocalNavChrome.current
    val context = LocalContext.current

    // testTagsAsResourceId exposes the testTag values set by Item as resource ids, so UI
    // automation outside Compose can find rows such as me_phone and me_appearance.
    Scaffold(
        modifier = Modifier.semantics { testTagsAsResourceId = true },
        containerColor = Color.Transparent,
        topBar = {
            TopAppBar(
                title = { Text("个人中心", fontFamily = tk.headingFont) },
                navigationIcon = {
                    if (!nav.topLevel) IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    IconButton(onClick = onNavigateToSettings) {
                        Icon(Icons.Outlined.Settings, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
    ) { pv ->
        // Centered, width-capped scroll column.
        Box(
            modifier = Modifier.fillMaxSize().padding(pv),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Modifier order matters here: widthIn caps the column at 760dp before fillMaxSize
            // applies, and the padding comes after verticalScroll, so the horizontal and bottom
            // margins scroll along with the content.
            Column(
                modifier = Modifier
                    .widthIn(max = 760.dp)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Prefers the live currentUser flow and uses the view-model snapshot only while
                // that flow is null.
                ProfileHeader(currentUser ?: uiState.user)
                // The spacer and tile appear only when a current-week record exists; a record with
                // null totalHours shows its attendance hours, or 0.0, against the fixed 40-hour target.
                uiState.currentWeekAttendance?.let {
                    Spacer(Modifier.height(12.dp))
                    AttendanceTile(hours = it.totalHours ?: it.attendanceHours ?: 0.0, need = NEED_HOURS)
                }

                Group("账号与安全") {
                    // The subtitle has three cases. With no status loaded it shows the login hint.
                    // A bound status shows the masked number, or nothing if it is null, followed
                    // by the bound label. An unbound status shows the status's emptyText or a
                    // fixed fallback.
                    Item(
                        icon = Icons.Outlined.PhoneAndroid,
                        title = "手机号",
                        subtitle = phoneUi.status?.let { if (it.bound) "${it.phoneMasked ?: ""} · 已绑定" else (it.emptyText ?: "没有您的手机信息") } ?: "手机验证码登录",
                        onClick = onNavigateToPhone,
                        tag = "me_phone",
                    )
                    // Rule dividers sit only between rows inside a Group, never after the last
                    // row.
                    Rule()
                    DevicesRows()
                }
                Group("我的内容") {
                    Item(Icons.AutoMirrored.Outlined.Article, "我的文章", "查看发布的文章", onNavigateToArticles)
                    Rule()
                    Item(Icons.Outlined.Science, "我的实验", "查看实验报告", onNavigateToExperiments)
                    Rule()
                    Item(Icons.Outlined.Assignment, "我的任务", "查看任务列表", onNavigateToTasks)
                    Rule()
                    Item(Icons.Outlined.Schedule, "考勤记录", "查看出勤历史", onNavigateToAttendance)
                }
                Group("应用") {
                    // The subtitle is built from the active skin title and the tokens' dark flag,
                    // so it changes whenever LocalSkinTokens does.
                    Item(Icons.Outlined.Palette, "外观", "${tk.skin.title} · ${if (tk.dark) "深色" else "浅色"}", onNavigateToAppearance, tag = "me_appearance")
                    Rule()
                    Item(Icons.Outlined.Settings, "设置", "通知与应用设置", onNavigateToSettings)
                    Rule()
                    // Unlike the other rows this one does not navigate; it starts an update check
                    // through AppUpdater with the current context.
                    Item(Icons.Outlined.SystemUpdate, "检查更新", "当前 2.0.3", onClick = { AppUpdater.check(context, true) })
                }

                Spacer(Modifier.height(16.dp))
                // Tapping the logout card only opens the confirmation dialog; onLogout is not
                // called from here.
                SkinCard(modifier = Modifier.fillMaxWidth(), onClick = { showLogoutDialog = true }) {
                    Text("退出登录", color = tk.bad, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(14.dp).fillMaxWidth(),
                        style = androidx.compose.ui.text.TextStyle(textAlign = TextAlign.Center))
                }
                Text("MTC Lab 2.0.3", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 16.dp))
            }
        }
    }

    // Confirming hides the dialog before calling onLogout; the cancel button and an outside tap
    // only hide it.
    if (showLogoutDialog) {
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            confirmButton = { TextButton(onClick = { showLogoutDialog = false; onLogout() }) { Text("退出", color = MaterialTheme.colorScheme.error) } },
            dismissButton = { TextButton(onClick = { showLogoutDialog = false }) { Text("取消") } },
            title = { Text("退出登录") },
            text = { Text("确定要退出当前账号吗？") },
        )
    }
}

/**
 * Builds the display name as lastName followed directly by firstName, treating nulls as empty and
 * trimming the result. If that is empty it falls back to a non-blank displayName, then to
 * username. A null user yields an empty string, which the header treats as still loading. Example:
 * lastName "A" with firstName "B" gives "AB"; both null with displayName " " gives the username.
 */
private fun nameOf(u: User?): String =
    u?.let { ((it.lastName ?: "") + (it.firstName ?: "")).trim().ifEmpty { it.displayName?.takeIf { n -> n.isNotBlank() } ?: it.username } } ?: ""

/**
 * Header card with avatar, name, a fixed subtitle line and an optional email. Under the EXPRESSIVE
 * skin the card background becomes primaryContainer and all text switches to onPrimaryContainer so
 * it stays readable on it. Other skins pass null as the container to SkinCard.
 */
@Composable
private fun ProfileHeader(user: User?) {
    val tk = LocalSkinTokens.current
    val cs = MaterialTheme.colorScheme
    val name = nameOf(user)
    val cont = tk.skin == Skin.EXPRESSIVE
    SkinCard(modifier = Modifier.fillMaxWidth(), color = if (cont) cs.primaryContainer else null) {
        Row(modifier = Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
            // An empty name gives the avatar a fixed fallback label instead of an empty string.
            SkinAvatar(name.ifEmpty { "我" }, user?.profile?.avatar, size = 64.dp, onClick = {})
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f)) {
                // While name is empty a loading placeholder is shown in its place; long names are
                // cut to one line with an ellipsis.
                Text(name.ifEmpty { "加载中…" }, style = MaterialTheme.typography.headlineSmall,
                    fontFamily = tk.headingFont, color = if (cont) cs.onPrimaryContainer else cs.onSurface,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("具身智能与细胞工厂课题组", style = MaterialTheme.typography.bodySmall, maxLines = 1,
                    color = (if (cont) cs.onPrimaryContainer else cs.onSurfaceVariant).copy(alpha = .8f))
                // The email line is left out entirely for a null or blank email instead of
                // rendering an empty line.
                user?.email?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        color = (if (cont) cs.onPrimaryContainer else cs.onSurfaceVariant).copy(alpha = .7f))
                }
            }
        }
    }
}

/**
 * Shows the week's hours against a target with a progress bar. ok holds at or above the target; it
 * turns the figure to tk.good and adds the achieved tag. Progress is hours / need clamped to 0..1:
 * 30 of 40 gives 0.75, while 50 of 40 gives 1.25 and is clamped to a full bar. need must be
 * nonzero; the only caller passes 40.0.
 */
@Composable
private fun AttendanceTile(hours: Double, need: Double) {
    val tk = LocalSkinTokens.current
    val ok = hours >= need
    SkinCard(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("本周考勤", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                // Hours keep one decimal and the target none, so 37.5 and 40.0 render as "37.5 /
                // 40 h". String.format uses the default locale, so the decimal separator follows
                // the device.
                Text("%.1f / %.0f h".format(hours, need), fontWeight = FontWeight.Bold,
                    color = if (ok) tk.good else MaterialTheme.colorScheme.onSurface)
            }
            Spacer(Modifier.height(10.dp))
            SkinLinearProgress(progress = (hours / need).toFloat().coerceIn(0f, 1f), modifier = Modifier.fillMaxWidth())
            if (ok) {
                SkinTag(text = "本周考勤已达标", color = tk.good, modifier = Modifier.padding(top = 8.dp))
            }
        }
    }
}

// Titled section whose rows are rendered inside a skin-aware card.
@Composable
private fun Group(title: String, content: @Composable ColumnScope.() -> Unit) {
    val tk = LocalSkinTokens.current
    Text(
        title,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
        fontFamily = tk.headingFont,
        modifier = Modifier.padding(start = 6.dp, top = 20.dp, bottom = 8.dp),
    )
    // The caller's ColumnScope content goes straight to SkinCard, so the rows and Rule dividers
    // stack vertically inside a single card.
    SkinCard(modifier = Modifier.fillMaxWidth(), content = content)
}

/**
 * Divider between Item rows, inset 56dp from the start so it runs under the text rather than the
 * icon. The paper skin draws the rule color at full opacity, while other skins halve it.
 */
@Composable
private fun Rule() {
    val tk = LocalSkinTokens.current
    HorizontalDivider(modifier = Modifier.padding(start = 56.dp),
        color = tk.rule.copy(alpha = if (tk.isPaper) 1f else 0.5f))
}

/**
 * One tappable row: a tinted icon badge, a title, a one-line subtitle and a trailing chevron. The
 * optional tag is applied before clickable, so the tagged node is the clickable row. Padding comes
 * after clickable, so the ripple and touch target cover the whole padded row.
 */
@Composable
private fun Item(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    tag: String? = null,
) {
    val tk = LocalSkinTokens.current
    val cs = MaterialTheme.colorScheme
    Row(
        modifier = Modifier.fillMaxWidth()
            .then(if (tag != null) Modifier.testTag(tag) else Modifier)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The badge is a 28dp rounded square with a 10% primary tint; under the paper skin it is
        // transparent, so only the icon shows.
        Box(
            Modifier.size(28.dp).background(if (tk.isPaper) Color.Transparent else cs.primary.copy(alpha = .10f), RoundedCornerShape(9.dp)),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, null, Modifier.size(18.dp), tint = cs.primary) }
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column the remaining width, so the chevron stays at the end
        // and long subtitles ellipsize instead of pushing it off the row.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge, color = cs.onSurface)
            Text(subtitle, style = MaterialTheme.typography.bodySmall,
                color = cs.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = cs.onSurfaceVariant)
    }
}
