/*
 * Turns a scanned QR code into a confirmed remote login. rememberQrScanLauncher opens a portrait
 * QR scanner and passes the result to qidFromText. Any accepted q is published in
 * QrLoginBus.pending. QrLoginHost collects that same state and, once the user is logged in, sends
 * q to api.qrScan, clears the pending value and shows a confirmation dialog with a countdown. The
 * user's answer goes to api.qrConfirm, and each outcome is reported by a toast posted to the main
 * looper.
 */
package cn.belmedex.mtclab.qr

import android.widget.Toast
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import cn.belmedex.mtclab.chat.ChatApi
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ── 扫码（扫电脑客户端 / 扫各网站登录页）→ 扫码登录 ──
// 支持两种码：
//   1) 电脑客户端的二维码，内容形如 …/desktop/qr/s/<qid>，取出 qid
//   2) 工作小站 / 计算平台 / 实验报告 / 视频学习 登录页的二维码，整段内容原样作为 q

private val QR_RE = Regex("""/desktop/qr/s/([\w\-]+)/?""")
/**
 * Any match here makes the whole trimmed scan text the q value, instead of an extracted id.
 */
private val OTHER_QR = listOf(
    Regex("""portal\.acme\.example/acme/qr/s/[\w\-]+"""),   // 工作小站
    Regex("""/devices/qr/s/[\w\-]+"""),                   // 平台（不限域名）
)
fun qidFromText(text: String?): String? {
    if (text == null) return null
    QR_RE.find(text)?.let { return it.groupValues[1] }
    val t = text.trim()
    if (OTHER_QR.any { it.containsMatchIn(t) }) return t    // 其它网站：二维码内容整个拿去换 q
    return null
}

// 返回一个「打开扫码」的函数
@Composable
fun rememberQrScanLauncher(): () -> Unit {
    val ctx = LocalContext.current
    val launcher = rememberLauncherForActivityResult(
        contract = ScanContract()
    ) { result ->
        val raw = result.contents ?: return@rememberLauncherForActivityResult
        val q = qidFromText(raw)
        if (q == null) Toast.makeText(ctx, "不是可以扫码登录的二维码", Toast.LENGTH_SHORT).show()
        else QrLoginBus.pending.value = q
    }
    // Each call of the returned lambda starts a fresh scan limited to QR codes, with no beep and
    // with the orientation locked.
    return {
        launcher.launch(ScanOptions().apply {
            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            setPrompt("扫描登录页的二维码：工作小站 / 计算平台 / 实验报告 / 视频学习")
            setBeepEnabled(false)
            setOrientationLocked(true)
            setCaptureActivity(PortraitCaptureActivity::class.java)
        })
    }
}

// 监听「待确认的 q」→ 解析二维码 → 弹二次确认 → 登录/取消。
@Composable
fun QrLoginHost(api: ChatApi, isLoggedIn: Boolean) {
    val pending by QrLoginBus.pending.collectAsState()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var info by remember { mutableStateOf<QrScanResp?>(null) }
    var busy by remember { mutableStateOf(false) }
    var left by remember { mutableIntStateOf(0) }

    // Keyed on both values, so a q scanned while logged out stays pending and is handled as soon
    // as isLoggedIn becomes true.
    LaunchedEffect(pending, isLoggedIn) {
        val q = pending ?: return@LaunchedEffect
        if (!isLoggedIn) return@LaunchedEffect
        // A cancelled effect stops here; any other thrown error becomes a null response, which is
        // reported below as a network failure.
        val resp = runCatching { api.qrScan(mapOf("q" to q)) }
            .onFailure { if (it is CancellationException) throw it }.getOrNull()
        // Clears only if pending still holds this q. A newer scan that arrives during the request
        // is kept and restarts the effect.
        QrLoginBus.pending.compareAndSet(q, null)
        val body = resp?.body()
        // A null response means the request threw. A missing body or ok == false shows the
        // server's error, or the HTTP code. Only a successful reply opens the dialog and seeds the
        // countdown.
        when {
            resp == null -> toast(ctx, "网络连接失败，请稍后重试")
            body == null || !body.ok -> toast(ctx, body?.error ?: "二维码无效（${resp.code()}）")
            else -> { info = body; left = body.left }
        }
    }

    // Until a successful qrScan sets info, the host draws nothing.
    val cur = info ?: return
    // Restarts for each new q and lowers left once a second. For example, left = 60 reaches 0
    // after about 60 seconds. At 0 the confirm button is disabled and the text switches to the
    // expiry warning.
    LaunchedEffect(cur.q) {
        while (left > 0) { delay(1000); left -= 1 }
    }

    // The busy flag drops repeat taps while a confirm request is in flight. info is cleared
    // whatever the result, which closes the dialog.
    fun answer(ok: Boolean) {
        if (busy) return; busy = true
        scope.launch {
            // Any error thrown by the call becomes a null r here.
            val r = runCatching { api.qrConfirm(mapOf("q" to (cur.q ?: ""), "ok" to ok)) }.getOrNull()
            val b = r?.body()
            busy = false; info = null
            // A cancel is reported as cancelled whatever the server replied. On success the
            // message is chosen by site, falling back on kind. After that, a null r is reported as
            // a network failure, and otherwise the server's error or a generic failure is shown.
            when {
                !ok -> toast(ctx, "已取消登录")
                b != null && b.ok -> toast(ctx, when (cur.site) {
                    "pc" -> "已登录 Acme 智能计算中心"
                    "ol" -> "已登录 Acme 实验报告"
                    "vl" -> "已登录视频学习系统"
                    else -> if (cur.kind == "desktop") "已登录电脑客户端" else "已登录网页版"
                })
                r == null -> toast(ctx, "网络连接失败，请重新扫码")
                else -> toast(ctx, b?.error ?: "登录失败，请重新扫码")
            }
        }
    }

    val isDesktop = cur.kind == "desktop"
    AlertDialog(
        onDismissRequest = { if (!busy) answer(false) },
        icon = {
            Surface(shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.primaryContainer) {
                // The icon is a computer for desktop codes and a globe for all others.
                Icon(if (isDesktop) Icons.Outlined.Computer else Icons.Outlined.Language,
                    null, modifier = Modifier.padding(12.dp).size(32.dp),
                    tint = MaterialTheme.colorScheme.primary)
            }
        },
        title = { Text(cur.title ?: "登录确认", textAlign = TextAlign.Center) },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.fillMaxWidth()) {
                Text(cur.device ?: "", fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
                if (!cur.ip.isNullOrBlank())
                    Text("IP ${cur.ip}", color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(4.dp))
                // A note from the server wins over the default text, which depends on whether the
                // code is a desktop one.
                Text(cur.note ?: (if (isDesktop) "确认后，这台电脑 15 天内打开客户端即可直接使用" else "确认后，该浏览器将登录你的工作小站账号"),
                    textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
                Text(
                    if (left > 0) "如果不是你本人操作，请点「取消登录」（${left} 秒内有效）"
                    else "二维码已过期，请在电脑上刷新后重新扫码",
                    color = if (left > 0) MaterialTheme.colorScheme.onSurfaceVariant
                            else MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = {
            Button(onClick = { answer(true) }, enabled = !busy && left > 0,
                modifier = Modifier.fillMaxWidth()) {
                // Shows a small spinner in place of the label while the answer is being sent.
                if (busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                else Text("确认登录")
            }
        },
        dismissButton = {
            TextButton(onClick = { answer(false) }, enabled = !busy,
                modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsQrLogin.lambda)
        },
        properties = DialogProperties(dismissOnClickOutside = false),
    )
}

// Posted to the main thread: the answer coroutine may resume on the HTTP client's thread.
private fun toast(ctx: Context, m: String) =
    android.os.Handler(ctx.mainLooper).post { Toast.makeText(ctx, m, Toast.LENGTH_SHORT).show() }
