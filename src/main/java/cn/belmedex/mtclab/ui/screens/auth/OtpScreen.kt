/*
 * Collects the emailed code for the second sign-in step and reports success through onVerified.
 * AuthViewModel.otpState drives everything shown: the error card, the resend notice, the spinner
 * on the submit button and the success flag. The typed code lives only in this screen. It is
 * passed to viewModel.verifyOtp from the button or the keyboard's Done action, and resendOtp asks
 * for a new code. Editing the field clears any error or resend notice through clearOtpError. Test
 * tags on the field, the messages and the buttons are exposed as resource ids for UI tests.
 */
package cn.belmedex.mtclab.ui.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import cn.belmedex.mtclab.ui.components.LoadingSpinner
import cn.belmedex.mtclab.ui.theme.skin.LocalSkinTokens
import cn.belmedex.mtclab.ui.viewmodel.AuthViewModel

/**
 * Second sign-in step after a password login that requires it: the 6-digit code sent by email is
 * checked through [AuthViewModel.verifyOtp]; "重新发送" asks for a new one. [onVerified] runs once
 * the view model reports success.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OtpScreen(
    onVerified: () -> Unit,
    onBack: () -> Unit,
    viewModel: AuthViewModel = hiltViewModel(),
) {
    val otpState by viewModel.otpState.collectAsState()
    val focusManager = LocalFocusManager.current
    // The skin tokens supply the heading font and the good color used for the resend notice.
    val tokens = LocalSkinTokens.current
    val cs = MaterialTheme.colorScheme
    // The code is saved across configuration changes. This screen never clears it, not after a
    // resend and not after a failed check.
    var code by rememberSaveable { mutableStateOf("") }

    // The effect is keyed on verifySuccess, so onVerified runs when the flag becomes true. The
    // effect also runs on entering composition, so a screen shown while the flag is already true
    // calls onVerified at once.
    LaunchedEffect(otpState.verifySuccess) {
        if (otpState.verifySuccess) onVerified()
    }

    // testTagsAsResourceId exposes the testTag values below as resource ids, so UI Automator can
    // find them as well as Compose tests.
    Scaffold(
        modifier = Modifier.semantics { testTagsAsResourceId = true },
        containerColor = Color.Transparent,
        topBar = {
            TopAppBar(
                title = { Text("邮箱验证码", fontFamily = tokens.headingFont) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
    ) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // This caps the form at 480dp; the outer column centers it on wide screens.
            Column(Modifier.widthIn(max = 480.dp).fillMaxWidth()) {
                Spacer(Modifier.height(16.dp))
                Text(
                    "密码登录后需邮箱验证码确认",
                    style = MaterialTheme.typography.bodyMedium,
                    color = cs.onSurfaceVariant,
                )
                Spacer(Modifier.height(20.dp))
                // Example: pasting "12-34 567" keeps the digits 1234567 and then the first six,
                // "123456". After filtering, any error or resend notice on screen is cleared, so
                // stale feedback goes away as soon as the user edits. The check skips the call
                // when neither is set.
                OutlinedTextField(
                    value = code,
                    // Digits only, at most six.
                    onValueChange = { v ->
                        code = v.filter { it.isDigit() }.take(6)
                        if (otpState.error != null || otpState.resendMessage != null) viewModel.clearOtpError()
                    },
                    label = { Text("验证码") },
                    leadingIcon = { Icon(Icons.Default.Lock, null) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        focusManager.clearFocus()
                        viewModel.verifyOtp(code)
                    }),
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("otp_code"),
                    shape = MaterialTheme.shapes.medium,
                )
                // The error card shows only while otpState.error is set and disappears once
                // clearOtpError or the view model resets it.
                otpState.error?.let {
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp),
                        shape = RoundedCornerShape(12.dp),
                        color = cs.errorContainer,
                    ) {
                        Text(
                            it,
                            modifier = Modifier
                                .padding(12.dp)
                                .testTag("otp_error"),
                            color = cs.onErrorContainer,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // The resend notice uses the skin's good color and can appear together with an
                // error.
                otpState.resendMessage?.let {
                    Text(
                        it,
                        color = tokens.good,
                        fontSize = 13.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp)
                            .testTag("otp_msg"),
                    )
                }
                Spacer(Modifier.height(22.dp))
                // The button is enabled when not loading and the code is not blank, so even "12"
                // can be submitted. Focus is cleared first to dismiss the keyboard.
                Button(
                    onClick = {
                        focusManager.clearFocus()
                        viewModel.verifyOtp(code)
                    },
                    enabled = !otpState.isLoading && code.isNotBlank(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(54.dp)
                        .testTag("otp_submit"),
                    shape = MaterialTheme.shapes.extraLarge,
                ) {
                    // While loading, the spinner replaces the label inside the fixed 54dp button.
                    if (otpState.isLoading) {
                        LoadingSpinner(size = 24.dp, color = cs.onPrimary)
                    } else {
                        Text("验  证", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                // Resend is disabled during any load, including a verification in progress.
                TextButton(
                    onClick = { viewModel.resendOtp() },
                    enabled = !otpState.isLoading,
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(top = 8.dp)
                        .testTag("otp_resend"),
                ) { Text("重新发送") }
            }
        }
    }
}
