/*
 * Renders the profile screen's list of signed-in devices from a view model, and lets the user sign
 * out any device except the current one. The composable collects the model's devices flow and asks
 * the model to load once when it enters composition. It then draws a header with a count and one
 * row per device. Tapping remove on a row only stores that device in local pending state. The
 * confirm dialog drawn from that state is what calls revoke on the model, so no revoke happens
 * without confirmation.
 */
package cn.belmedex.mtclab.ui.screens.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.TabletAndroid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import cn.belmedex.mtclab.ui.screens.home.relTime
import cn.belmedex.mtclab.ui.theme.skin.LocalSkinTokens
import cn.belmedex.mtclab.ui.theme.skin.SkinTag

@Composable
fun DevicesRows(model: DevicesViewModel = hiltViewModel()) {
    val devices by model.devices.collectAsState()
    LaunchedEffect(Unit) { model.load() }
    val t = LocalSkinTokens.current
    val cs = MaterialTheme.colorScheme
    // Device awaiting removal confirmation; a non-null value shows the dialog below. Held in
    // remember, so it is lost if the composable leaves composition.
    var pending by remember { mutableStateOf<AppDevice?>(null) }
    // Copied to a local val so the null checks below work on one read of the delegated state.
    val list = devices

    // Rows are ordered with current devices first; the sort is stable, so the rest keep the
    // model's order.
    Column(modifier = Modifier.testTag("me_devices")) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("登录设备", style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
            // A null list means nothing has loaded yet and shows no count, while an empty loaded
            // list shows a count of 0.
            Text(
                list?.let { "${it.size} 台" } ?: "",
                color = cs.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        (list ?: emptyList())
            .sortedWith(compareByDescending<AppDevice> { it.current })
            .forEach { d ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 6.dp, end = 8.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only the exact kind "tablet" gets the tablet icon; any other value falls
                    // back to the phone icon.
                    val icon = if (d.kind == "tablet") Icons.Outlined.TabletAndroid
                    else Icons.Outlined.PhoneAndroid
                    Icon(icon, null, tint = cs.onSurfaceVariant, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        // The title falls back from name to kind_label to the literal "App"; the
                        // dialog text repeats this chain.
                        Text(d.name ?: d.kind_label ?: "App", fontSize = 14.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Null parts are dropped before joining, so a device with only a
                        // kind_label shows it alone without a separator, and one with neither
                        // shows an empty line.
                        Text(listOfNotNull(d.kind_label, d.last_used?.let { relTime(it) }).joinToString(" · "),
                            color = cs.onSurfaceVariant, fontSize = 12.sp)
                    }
                    // The current device gets a tag instead of a remove button, so it cannot be
                    // revoked from here.
                    if (d.current) SkinTag("本机", t.good)
                    else TextButton(onClick = { pending = d }) {
                        Text("移出", color = cs.error)
                    }
                }
            }
    }
    // Clearing pending before revoke closes the dialog at once; dismissing or cancelling just
    // clears it without calling the model.
    pending?.let { d ->
        AlertDialog(
            onDismissRequest = { pending = null },
            title = { Text("移出设备") },
            text = { Text("让「${d.name ?: d.kind_label ?: "App"}」退出登录？") },
            confirmButton = {
                TextButton(onClick = {
                    pending = null
                    model.revoke(d.id)
                }) { Text("移出", color = cs.error) }
            },
            dismissButton = {
                TextButton(onClick = { pending = null }) { Text("取消") }
            },
        )
    }
}
