/*
 * Renders the updater's current state as a Material 3 dialog and sends the user's choices to
 * AppUpdater's dismiss, download, install and retry calls. The caller passes the state in, so the
 * dialog on screen changes only when a new state arrives on recomposition. Idle shows nothing.
 */
package cn.belmedex.mtclab.update

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 更新提示弹窗，按更新状态显示对应的对话框。
 */
@Composable
fun UpdateDialog(
    state: UpdaterState,
    modifier: Modifier = Modifier,
) {
    // Binding state to s lets smart casts expose each subtype's own fields (info, progress, bytes,
    // message) inside its branch.
    when (val s = state) {
        // Idle draws no dialog at all.
        UpdaterState.Idle -> Unit
        is UpdaterState.Available -> {
            AlertDialog(
                onDismissRequest = { AppUpdater.dismiss() },
                title = { Text("发现新版本 ${s.info.versionName}") },
                text = { Text(s.info.notes.ifBlank { "有新版本可用，是否立即更新？" }) },
                confirmButton = { TextButton(onClick = { AppUpdater.startDownload() }) { Text("立即更新") } },
                dismissButton = { TextButton(onClick = { AppUpdater.dismiss() }) { Text("稍后") } },
                modifier = modifier,
            )
        }
        is UpdaterState.Downloading -> {
            // The empty onDismissRequest means back presses and taps outside cannot close this
            // dialog while the download runs.
            AlertDialog(
                onDismissRequest = {},
                title = { Text("正在下载 v${s.info.versionName}") },
                text = {
                    Column {
                        // The lambda form of progress reads s.progress when the indicator draws,
                        // and Material 3 treats the value as a fraction from 0 to 1.
                        LinearProgressIndicator(
                            progress = { s.progress },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // Integer division by 1,048,576 (bytes per MiB) drops the remainder, so
                        // 5,767,168 of 10,485,760 bytes shows as "5 / 10 MB", and a totalBytes of
                        // 0 shows as 0.
                        Text(
                            text = "${s.bytesDownloaded / 1_048_576} / ${s.totalBytes / 1_048_576} MB",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                },
                // 下载过程中不提供操作按钮
                confirmButton = {},
                modifier = modifier,
            )
        }
        is UpdaterState.Ready -> {
            // Installing starts only when the user taps the confirm button, and closing the dialog
            // calls AppUpdater.dismiss instead.
            AlertDialog(
                onDismissRequest = { AppUpdater.dismiss() },
                title = { Text("下载完成") },
                text = { Text("即将安装 v${s.info.versionName}") },
                confirmButton = { TextButton(onClick = { AppUpdater.installImmediately() }) { Text("安装") } },
                dismissButton = { TextButton(onClick = { AppUpdater.dismiss() }) { Text("取消") } },
                modifier = modifier,
            )
        }
        is UpdaterState.Error -> {
            // Retry goes through startCheckAndDownload, not the startDownload used by the
            // Available dialog.
            AlertDialog(
                onDismissRequest = { AppUpdater.dismiss() },
                title = { Text("更新失败") },
                text = { Text(s.message) },
                confirmButton = { TextButton(onClick = { AppUpdater.startCheckAndDownload() }) { Text("重试") } },
                dismissButton = { TextButton(onClick = { AppUpdater.dismiss() }) { Text("取消") } },
                modifier = modifier,
            )
        }
    }
}
