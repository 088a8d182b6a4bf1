/*
 * Renders the phone screen: a status card showing whether a number is bound, its masked value,
 * when it was verified and whether the account is eligible, plus a flow card for binding, changing
 * or unbinding. All state comes from PhoneBindViewModel's ui flow. The composables only read that
 * state and send user input and taps back to the view model, which decides the current mode and
 * step. Choosing an action in the status card opens a mode; the status card's buttons then
 * disappear and the flow card shows, starting with an AUTH step and moving to a PHONE step when
 * the view model advances it. A completion message arrives as ui.done, is shown once in a snackbar
 * and then acknowledged through consumeDone.
 */
package cn.belmedex.mtclab.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import cn.belmedex.mtclab.data.model.PhoneStatus
import cn.belmedex.mtclab.ui.screens.auth.CaptchaRow
import cn.belmedex.mtclab.ui.viewmodel.PhoneBindViewModel
import cn.belmedex.mtclab.ui.viewmodel.PhoneMode
import cn.belmedex.mtclab.ui.viewmodel.PhoneStep

/**
 * Shown for an unbound number only when the status carries no emptyText of its own.
 */
const val NO_PHONE_TEXT = "没有您的手机信息"

/** 「手机信息」页：展示状态 + 绑定 / 换绑 / 解绑。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhoneScreen(
    onBack: () -> Unit,
    viewModel: PhoneBindViewModel = hiltViewModel(),
) {
    // collectAsState recomposes the screen each time the view model emits a new ui value.
    val ui by viewModel.ui.collectAsState()
    // remember keeps one snackbar host across recompositions, so a message already queued is not
    // dropped.
    val snackHostState = remember { SnackbarHostState() }
    // The effect is keyed on ui.done, so it runs again only when the completion message changes.
    // showSnackbar suspends until the snackbar is dismissed or times out, and only then is
    // consumeDone called. If done changes while a snackbar is showing, this run is cancelled and
    // restarted for the new value, and consumeDone is not called for the old one.
    LaunchedEffect(ui.done) {
        ui.done?.let {
            snackHostState.showSnackbar(it)
            viewModel.consumeDone()
        }
    }

    // testTagsAsResourceId exposes the testTag values used below as resource ids, so UI automation
    // outside the Compose test APIs can find the fields and buttons.
    Scaffold(
        modifier = Modifier.semantics { testTagsAsResourceId = true },
        topBar = {
            TopAppBar(
                title = { Text("手机信息") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackHostState) },
    ) { pv ->
        Box(
            modifier = Modifier.fillMaxSize().padding(pv),
            contentAlignment = Alignment.TopCenter,
        ) {
            // The width is capped at 600dp and the Box centres it, so the cards do not stretch on
            // wide screens. Because padding comes after verticalScroll, the 16dp inset scrolls
            // with the content.
            Column(
                modifier = Modifier
                    .widthIn(max = 600.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Actions show only when no mode is open, so a second flow cannot be started from
                // the status card while one is in progress.
                StatusCard(ui.loading, ui.status, ui.loadError, showActions = ui.mode == null, model = viewModel)
                // FlowCard collects ui itself rather than being passed it, and is composed only
                // while a mode is set.
                if (ui.mode != null) FlowCard(viewModel)
            }
        }
    }
}

/**
 * Shows one of three bodies. While loading with no status yet, it shows a spinner. With no status
 * and not loading, it shows an error. Otherwise it shows the status and, if showActions is set,
 * the buttons that open a mode on the view model.
 */
@Composable
private fun StatusCard(
    loading: Boolean,
    s: PhoneStatus?,
    err: String?,
    showActions: Boolean,
    model: PhoneBindViewModel,
) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        Column(Modifier.padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.PhoneAndroid, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(8.dp))
                Text("手机号", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Spacer(Modifier.height(10.dp))
            when {
                // The spinner appears only while there is nothing to show, so a reload that
                // already has a status keeps displaying the previous one.
                loading && s == null -> CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
                // With no status and no loading, the load has ended without a result; err falls
                // back to a generic failure text when it is null.
                s == null -> Text(err ?: "读取失败", color = MaterialTheme.colorScheme.error)
                else -> {
                    if (s.bound) {
                        // The bound and unbound branches share the phone_value tag, so a test can
                        // read the value without knowing which branch rendered.
                        Text(
                            text = s.phoneMasked.orEmpty(),
                            fontSize = 24.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.testTag("phone_value"),
                        )
                        Spacer(Modifier.height(4.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.VerifiedUser, null, Modifier.size(16.dp), tint = Color(0xFF16A34A))
                            Spacer(Modifier.width(6.dp))
                            // The date is followed by the login-eligibility note only when
                            // eligible. For example, a null verifiedAt with eligible = false gives
                            // just the verified label and its separator.
                            Text(
                                text = "已验证 · ${s.verifiedAt.orEmpty()}" +
                                    if (s.eligible) " · 可用于手机验证码登录" else "",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    } else {
                        Text(
                            text = s.emptyText ?: NO_PHONE_TEXT,
                            fontSize = 18.sp,
                            fontStyle = FontStyle.Italic,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.testTag("phone_value"),
                        )
                    }
                    // This check does not depend on bound, so a bound but ineligible account shows
                    // both its number and the warning.
                    if (!s.eligible) {
                        Spacer(Modifier.height(10.dp))
                        Surface(shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.errorContainer) {
                            Text(
                                text = s.notEligibleText
                                    ?: "当前账号不是正式用户，不能绑定手机号，也不能使用手机验证码登录",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onErrorContainer,
                                modifier = Modifier.padding(12.dp).testTag("phone_not_eligible"),
                            )
                        }
                    }
                    if (showActions) {
                        Spacer(Modifier.height(16.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            // The resulting buttons are as follows. Eligible and unbound shows
                            // bind only. Eligible and bound shows change and unbind. Ineligible
                            // and bound shows unbind only. Ineligible and unbound shows an empty
                            // row.
                            if (s.eligible && !s.bound) {
                                Button(onClick = { model.open(PhoneMode.BIND) }, modifier = Modifier.testTag("phone_bind")) { Text("绑定手机号") }
                            }
                            if (s.eligible && s.bound) {
                                OutlinedButton(onClick = { model.open(PhoneMode.CHANGE) }, modifier = Modifier.testTag("phone_change")) { Text("更换手机号") }
                            }
                            if (s.bound) {
                                OutlinedButton(
                                    onClick = { model.open(PhoneMode.UNBIND) },
                                    modifier = Modifier.testTag("phone_unbind"),
                                    colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                                ) { Text("解除绑定") }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Drives the open mode's form. The AUTH step asks for a login password or, via tabs, an SMS code
 * sent to the current number. The PHONE step asks for a phone number and its SMS code. Optional
 * captcha, a status message and the cancel and submit buttons follow, all reading the view model's
 * ui state.
 */
@Composable
private fun FlowCard(model: PhoneBindViewModel) {
    val ui by model.ui.collectAsState()
    val s = ui.status
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        Column(Modifier.padding(20.dp)) {
            // else covers UNBIND, and also a null mode, although PhoneScreen composes this card
            // only when a mode is set.
            val title = when (ui.mode) {
                PhoneMode.BIND -> "绑定手机号"
                PhoneMode.CHANGE -> "更换手机号"
                else -> "解除绑定手机号"
            }
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            // True only for a status that is both bound and eligible. It decides whether the tab
            // row offering an SMS code to the current number is shown; otherwise the AUTH step
            // offers only the password field.
            val canPassword = s != null && s.bound && s.eligible
            Text(
                text = if (ui.step == PhoneStep.AUTH) {
                    if (canPassword) "先验证身份：登录密码或原手机号验证码"
                    else "先验证身份：请输入登录密码"
                }
                else if (ui.mode == PhoneMode.CHANGE) "输入新手机号，收到短信验证码后完成更换"
                else "输入手机号，收到短信验证码后完成绑定",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(14.dp))
            if (ui.step == PhoneStep.AUTH) {
                if (canPassword) {
                    // The selected index comes from useSms: false selects index 0 (password) and
                    // true selects index 1 (SMS), so the order of the two Tab calls must match.
                    TabRow(selectedTabIndex = if (ui.useSms) 1 else 0) {
                        Tab(selected = !ui.useSms, onClick = { model.setUseSms(false) }, text = { Text("登录密码") }, modifier = Modifier.testTag("auth_pw_tab"))
                        Tab(selected = ui.useSms, onClick = { model.setUseSms(true) }, text = { Text("原手机号验证码") }, modifier = Modifier.testTag("auth_sms_tab"))
                    }
                    Spacer(Modifier.height(12.dp))
                }
                if (!ui.useSms) {
                    OutlinedTextField(
                        value = ui.password,
                        onValueChange = { model.onPassword(it) },
                        modifier = Modifier.fillMaxWidth().testTag("auth_password"),
                        label = { Text("登录密码") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true,
                    )
                } else {
                    // status may be null here, and orEmpty then leaves the masked number blank in
                    // the hint.
                    Text("发送到 ${s?.phoneMasked.orEmpty()} 的验证码", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.height(6.dp))
                    // The current-number code uses its own sendingOld and countdownOld, separate
                    // from the new-number send state, so the two resend timers do not affect each
                    // other.
                    CodeRow(ui.oldCode, { model.onOldCode(it) }, "auth_code", ui.sendingOld, ui.countdownOld, "auth_send") { model.sendOld() }
                }
            } else {
                // The phone field takes the remaining width and the send button sits beside it.
                // The label switches to the new-number wording only in CHANGE mode.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = ui.phone,
                        onValueChange = { model.onPhone(it) },
                        modifier = Modifier.weight(1f).testTag("bind_phone"),
                        label = { Text(if (ui.mode == PhoneMode.CHANGE) "新手机号" else "手机号") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        singleLine = true,
                    )
                    // sendNew is gated by sendingNew and countdownNew, which are separate from the
                    // AUTH step's counters.
                    SendButton(ui.sendingNew, ui.countdownNew, "bind_send") { model.sendNew() }
                }
                Spacer(Modifier.height(10.dp))
                // The NumberPassword keyboard gives a digit pad and masks the code as it is typed.
                OutlinedTextField(
                    value = ui.code,
                    onValueChange = { model.onCode(it) },
                    modifier = Modifier.fillMaxWidth().testTag("bind_code"),
                    label = { Text("短信验证码") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                )
            }
            // The captcha row appears only when the view model marks the captcha visible. Input
            // and refresh both go back to the view model.
            if (ui.captcha.visible) {
                Spacer(Modifier.height(10.dp))
                CaptchaRow(ui.captcha, { model.onCaptcha(it) }, { model.refreshCaptcha() }, false)
            }
            // The message is red when isError is true and otherwise uses the same green as the
            // verified icon.
            ui.message?.let {
                Spacer(Modifier.height(10.dp))
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (ui.isError) MaterialTheme.colorScheme.error else Color(0xFF16A34A),
                    modifier = Modifier.testTag("phone_msg"),
                )
            }
            Spacer(Modifier.height(16.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { model.cancel() }, modifier = Modifier.testTag("phone_cancel")) { Text("取消") }
                Spacer(Modifier.width(8.dp))
                // Disabled while busy so a second submit cannot start before the first finishes; a
                // spinner replaces the label meanwhile.
                Button(onClick = { model.submit() }, modifier = Modifier.testTag("phone_ok"), enabled = !ui.busy) {
                    if (ui.busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
                    else Text(
                        when {
                            // The PHONE-step cases are checked first. So PHONE with CHANGE gives
                            // the confirm-change label, and PHONE with BIND gives confirm-bind. In
                            // AUTH, UNBIND gets the unbind label, and BIND or CHANGE get the
                            // next-step label.
                            ui.step == PhoneStep.PHONE && ui.mode == PhoneMode.CHANGE -> "确认更换"
                            ui.step == PhoneStep.PHONE -> "确认绑定"
                            ui.mode == PhoneMode.UNBIND -> "解除绑定"
                            else -> "下一步"
                        },
                    )
                }
            }
        }
    }
}

/**
 * Pairs a digit code field with a SendButton. tag and sendTag give each part a test id, so the
 * same row can serve different code inputs.
 */
@Composable
private fun CodeRow(
    value: String,
    onChange: (String) -> Unit,
    tag: String,
    sending: Boolean,
    countdown: Int,
    sendTag: String,
    onSend: () -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.weight(1f).testTag(tag),
            label = { Text("验证码") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
        )
        SendButton(sending, countdown, sendTag, onSend)
    }
}

/**
 * Enabled only when no send is in flight and countdown is exactly 0. The label prefers sending
 * over the countdown: for example, sending = false and countdown = 45 shows the 45-second resend
 * text with the button disabled. The 56dp height matches the default outlined text field height so
 * the row lines up, and the 112dp minimum width keeps the button from shrinking as the label
 * changes.
 */
@Composable
private fun SendButton(sending: Boolean, countdown: Int, tag: String, onSend: () -> Unit) {
    OutlinedButton(
        onClick = onSend,
        modifier = Modifier.height(56.dp).widthIn(min = 112.dp).testTag(tag),
        enabled = !sending && countdown == 0,
        shape = RoundedCornerShape(12.dp),
    ) {
        Text(
            if (sending) "发送中…" else if (countdown > 0) "${countdown} 秒后重发" else "获取验证码",
            maxLines = 1,
        )
    }
}
