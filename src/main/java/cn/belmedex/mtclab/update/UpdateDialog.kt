/*
 * Shows the app-update flow by reading AppUpdater.state as Compose state and picking the UI for
 * each state. Available, Downloading, Ready and Failed states that carry version info each get an
 * AlertDialog. UpToDate and Failed without info only get a toast, after which dismiss is called.
 * Buttons call AppUpdater's download, later, install or dismiss, and whatever state those calls
 * publish decides what shows next. Notes builds the version line and scrollable release notes, and
 * mb formats byte counts.
 */
package cn.belmedex.mtclab.update

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import java.util.Locale

/**
 * 升级交互弹窗：可用时可点「下载」→ 进度条 → 下载完点「安装」调起系统安装；
 * 已最新 / 无版本信息的失败只给 toast 提示。
 */
@Composable
fun UpdateDialog() {
    val ctx = LocalContext.current
    // The delegated value changes on every emission, which recomposes this function and re-runs
    // both `when` blocks below.
    val state by AppUpdater.state.collectAsState()

    // 「已是最新」/ 无版本信息的失败：只弹一个 toast 提示并关闭
    LaunchedEffect(state) {
        // Keyed on state, so the effect restarts only when the state changes, not on every
        // recomposition. Each UpToDate or info-less Failed state therefore toasts once.
        when (val s = state) {
            is AppUpdater.State.UpToDate -> {
                Toast.makeText(ctx, "已是最新版本 v2.0.3", Toast.LENGTH_SHORT).show()
                AppUpdater.dismiss()
            }
            is AppUpdater.State.Failed -> if (s.info == null) {
                Toast.makeText(ctx, s.message, Toast.LENGTH_SHORT).show()
                // Dismissing right after the toast means this state does not linger once its toast
                // has been shown.
                AppUpdater.dismiss()
            }
            else -> {}
        }
    }

    // Any state not matched below, including the toast-only ones, renders no dialog.
    when (val s = state) {
        is AppUpdater.State.Available -> AlertDialog(
            onDismissRequest = { AppUpdater.later(ctx, s.info) },
            confirmButton = {
                TextButton(onClick = { AppUpdater.download(ctx, s.info) }) { Text("下载") }
            },
            dismissButton = { TextButton(onClick = { AppUpdater.later(ctx, s.info) }) { Text("下次") } },
            title = { Text("发现新版本 v${s.info.versionName}") },
            text = { Notes(s.info, "当前 v2.0.3") },
        )

        is AppUpdater.State.Downloading -> AlertDialog(
            // 下载中禁止返回/点外部关闭
            onDismissRequest = { },
            confirmButton = {},
            title = { Text("正在下载 v${s.info.versionName}") },
            text = {
                Column {
                    // The bar clamps progress to 0..1, but the percentage text below uses the raw
                    // frac.
                    LinearProgressIndicator(
                        progress = { s.frac.coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(8.dp))
                    // For example, frac 0.456 with size 5242880 shows "45%  ·  5.0 MB". A
                    // non-positive size leaves nothing after the separator.
                    Text(
                        "${(s.frac * 100).toInt()}%  ·  ${s.info.size.mb()}",
                        fontSize = 13.sp,
                    )
                }
            },
            properties = DialogProperties(
                dismissOnBackPress = false, dismissOnClickOutside = false,
            ),
        )

        is AppUpdater.State.Ready -> AlertDialog(
            onDismissRequest = { AppUpdater.dismiss() },
            confirmButton = { TextButton(onClick = { AppUpdater.install(ctx, s.file) }) { Text("安装") } },
            dismissButton = { TextButton(onClick = { AppUpdater.dismiss() }) { Text("稍后") } },
            title = { Text("下载完成") },
            text = {
                Text(
                    if (AppUpdater.canInstall(ctx)) "点「安装」完成更新，聊天记录不受影响。"
                    else "首次更新需要允许本应用「安装未知应用」，开启后返回这里点「安装」。"
                )
            },
        )

        is AppUpdater.State.Failed -> if (s.info != null) AlertDialog(
            onDismissRequest = { AppUpdater.dismiss() },
            confirmButton = { TextButton(onClick = { AppUpdater.download(ctx, s.info) }) { Text("重试") } },
            dismissButton = { TextButton(onClick = { AppUpdater.dismiss() }) { Text("关闭") } },
            title = { Text("下载失败") },
            text = { Text(s.message) },
        )

        else -> {}
    }
}

/** 当前版本 → 新版本 + 安装包大小 + 版本说明 */
@Composable
private fun Notes(info: LatestInfo, current: String) {
    // 版本说明过长时滚动
    Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
        // The size suffix is added only for positive sizes; for example, size 0 gives just
        // "current → vX".
        Text("$current  →  v${info.versionName}${if (info.size > 0) "（${info.size.mb()}）" else ""}",
            fontSize = 13.sp)
        // Blank notes skip both the spacer and the text, so no empty gap is left under the version
        // line.
        if (info.notes.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(info.notes, fontSize = 14.sp, lineHeight = 21.sp)
        }
    }
}

/**
 * Divides by 1048576 (1024 × 1024), so 3670016 bytes gives "3.5 MB". Locale.US keeps the decimal
 * separator a dot. Zero or negative sizes give an empty string.
 */
private fun Long.mb(): String = if (this > 0) "%.1f MB".format(Locale.US, this / 1048576.0) else ""
