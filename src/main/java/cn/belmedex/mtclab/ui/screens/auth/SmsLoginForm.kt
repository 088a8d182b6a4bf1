/*
 * Renders a phone-number and SMS-code login form whose state all comes from SmsLoginViewModel's ui
 * flow, and whose every edit or tap is sent back to a model method (onPhone, onCode, onCaptcha,
 * refreshCaptcha, send, verify). The form never holds its own state, so each change reaches the
 * screen only after the model emits a new ui value. An image captcha row appears only while the
 * model marks the captcha visible. The send and login buttons are enabled from derived flags on
 * that state. CaptchaRow and the shared glassColors styling are reused for the input fields.
 */
package cn.belmedex.mtclab.ui.screens.auth

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import cn.belmedex.mtclab.ui.components.LoadingSpinner
import cn.belmedex.mtclab.ui.theme.skin.LocalSkinTokens
import cn.belmedex.mtclab.ui.viewmodel.CaptchaUi
import cn.belmedex.mtclab.ui.viewmodel.SmsLoginViewModel

/** 手机验证码登录：图形验证码 → 短信验证码。 */
@Composable
fun SmsLoginForm(model: SmsLoginViewModel = hiltViewModel()) {
    // collectAsState turns the model's ui flow into Compose state, so each new emission recomposes
    // the whole form with fresh field values, flags and message.
    val ui by model.ui.collectAsState()
    // The focus manager is used only to clear focus before verify is called, which hides the soft
    // keyboard when login starts.
    val focusManager = LocalFocusManager.current

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 手机号
        OutlinedTextField(
            value = ui.phone, onValueChange = model::onPhone,
            modifier = Modifier.fillMaxWidth().testTag("sms_phone"),
            label = { Text("手机号") },
            leadingIcon = { Icon(Icons.Default.Phone, null) },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = { model.send() }),
            singleLine = true, shape = RoundedCornerShape(16.dp),
            colors = glassColors(),
        )

        // 图形验证码（需要时显示）
        if (ui.captcha.visible) {
            Spacer(Modifier.height(12.dp))
            // dark = true makes CaptchaRow use glassColors, 16dp corners and onSurfaceVariant for
            // its label and icon, so it matches the phone and code fields around it.
            CaptchaRow(ui.captcha, model::onCaptcha, model::refreshCaptcha, dark = true)
        }

        Spacer(Modifier.height(12.dp))

        // 短信验证码 + 发送按钮
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // weight(1f) gives the code field all the row width left after the send button, which
            // keeps at least 112dp.
            OutlinedTextField(
                value = ui.code, onValueChange = model::onCode,
                modifier = Modifier.weight(1f).testTag("sms_code"),
                label = { Text("短信验证码") },
                leadingIcon = { Icon(Icons.Default.Lock, null) },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus(); model.verify() }),
                singleLine = true, shape = RoundedCornerShape(16.dp),
                colors = glassColors(),
            )
            // A send is allowed only when no request is in flight and the resend countdown has
            // reached zero. The same flag also picks the button border colour. The phone field's
            // Next key calls model.send() directly and does not consult this flag.
            val canSend = !ui.sending && ui.countdown == 0
            OutlinedButton(
                onClick = { model.send() }, modifier = Modifier.height(56.dp).widthIn(min = 112.dp),
                enabled = canSend, shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = MaterialTheme.colorScheme.primary,
                    disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant),
                border = BorderStroke(1.dp,
                    if (canSend) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant),
            ) {
                // The label follows the when order, so sending takes priority over the countdown.
                // For example, sending = false with countdown = 42 shows the countdown text with
                // 42, and countdown = 0 falls through to the default prompt.
                Text(
                    when {
                        ui.sending -> "发送中…"
                        ui.countdown > 0 -> "${ui.countdown} 秒后重发"
                        else -> "获取验证码"
                    },
                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
                )
            }
        }

        // 提示
        Text(
            "收不到验证码？请确认已在本系统的个人中心绑定该手机号",
            fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 8.dp).fillMaxWidth().testTag("sms_hint"),
        )

        // The message line appears only when the model sets a non-null message. isError selects
        // the theme's error colour, otherwise the skin token good is used, so the same slot shows
        // both failures and confirmations.
        ui.message?.let {
            Text(
                it, fontSize = 13.sp,
                color = if (ui.isError) MaterialTheme.colorScheme.error
                else LocalSkinTokens.current.good,
                modifier = Modifier.padding(top = 12.dp).fillMaxWidth().testTag("sms_msg"),
            )
        }

        Spacer(Modifier.height(24.dp))

        // Login is enabled only with a non-blank phone and exactly six code characters while no
        // verify is running. For example, code "12345" or phone "  " keeps the button disabled.
        // The code field's Done key calls verify without checking this flag.
        val canSubmit = !ui.verifying && ui.phone.isNotBlank() && ui.code.length == 6
        Button(
            onClick = { focusManager.clearFocus(); model.verify() },
            modifier = Modifier.fillMaxWidth().height(54.dp).testTag("sms_login"),
            enabled = canSubmit, shape = MaterialTheme.shapes.extraLarge,
        ) {
            // While verifying, the spinner replaces the label. canSubmit is false in that state
            // too, so the button cannot be tapped twice.
            if (ui.verifying) {
                LoadingSpinner(size = 24.dp, color = MaterialTheme.colorScheme.onPrimary)
            } else {
                Text("登  录", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** 图形验证码：识别输入框 + 图片（点击刷新）。 */
@Composable
fun CaptchaRow(
    captcha: CaptchaUi,
    onAnswer: (String) -> Unit,
    onRefresh: () -> Unit,
    dark: Boolean,
) {
    // With dark = false, the answer field falls back to the default outlined colours, 12dp corners
    // and the current content colour for its icon.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The answer text is fully controlled: every keystroke goes to onAnswer, and the field
        // only shows whatever captcha.answer the caller passes back in.
        OutlinedTextField(
            value = captcha.answer, onValueChange = onAnswer,
            modifier = Modifier.weight(1f).testTag("captcha_answer"),
            label = { Text("图形验证码", color = if (dark) MaterialTheme.colorScheme.onSurfaceVariant else Color.Unspecified) },
            placeholder = { Text("请输入图中字符") },
            leadingIcon = { Icon(Icons.Default.Shield, null,
                tint = if (dark) MaterialTheme.colorScheme.onSurfaceVariant else LocalContentColor.current) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true, shape = RoundedCornerShape(if (dark) 16.dp else 12.dp),
            colors = if (dark) glassColors() else OutlinedTextFieldDefaults.colors(),
        )
        // 验证码图片（点击刷新）
        Box(
            modifier = Modifier.size(width = 128.dp, height = 54.dp)
                .clip(RoundedCornerShape(12.dp)).background(Color.White)
                .clickable(onClick = onRefresh)
                .semantics { contentDescription = "图形验证码，点击换一张" }
                .testTag("captcha_image"),
            contentAlignment = Alignment.Center,
        ) {
            // A null image shows a loading placeholder inside the white 128×54dp box. Otherwise
            // the Bitmap is wrapped with asImageBitmap and scaled with Fit, so the whole image
            // stays visible. Tapping the box in either state calls onRefresh.
            captcha.image?.let {
                Image(it.asImageBitmap(), contentDescription = null,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            } ?: Text("加载中…", fontSize = 12.sp, color = Color.Gray)
        }
    }
}

/** 玻璃感输入框底色：半透明的 surfaceContainerLowest（随明/暗主题自适应）。 */
@Composable
private fun glassColors() = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest.copy(alpha = 0.90f),
    unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest.copy(alpha = 0.70f),
)
