/*
 * Renders the login screen: a brand header, an optional session notice, and a card that switches
 * between password login and the `SmsLoginForm`, all laid over a skin-dependent hero image.
 * `LoginScreen` reads `loginState` from `AuthViewModel`, sends password submissions to
 * `viewModel.login`, and calls `onLoginSuccess` once the state reports success with `needsOtp`
 * set. The chosen login mode is written through `SmsLoginDraft` and kept in saveable state. The
 * form is built once as a lambda and placed by one of two layouts chosen from the available size.
 * Glass skins draw a full-screen image that `FormCard` blurs through a `HazeState` shared between
 * them.
 */
package cn.belmedex.mtclab.ui.screens.auth

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import cn.belmedex.mtclab.R
import cn.belmedex.mtclab.auth.SessionGuard
import cn.belmedex.mtclab.ui.components.LoadingSpinner
import cn.belmedex.mtclab.ui.theme.skin.LocalSkinTokens
import cn.belmedex.mtclab.ui.theme.skin.Skin
import cn.belmedex.mtclab.ui.viewmodel.AuthViewModel
import cn.belmedex.mtclab.ui.viewmodel.SmsLoginDraft
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect
import dev.chrisbanes.haze.hazeSource

/**
 * `account` and `password` use plain `remember`, so they are lost on configuration change.
 * `smsMode` uses `rememberSaveable`, so it is restored.
 */
@Composable
fun LoginScreen(
    viewModel: AuthViewModel = hiltViewModel(),
    onLoginSuccess: () -> Unit
) {
    val loginState by viewModel.loginState.collectAsState()
    val focusManager = LocalFocusManager.current

    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // `SmsLoginDraft.active(context)` only supplies the first value. After recreation,
    // `rememberSaveable` restores the saved mode instead of calling it again.
    var smsMode by rememberSaveable { mutableStateOf(SmsLoginDraft.active(context)) }

    // Keyed on `loginSuccess`, so the check reruns only when that flag flips. Navigation happens
    // only when success and `needsOtp` are both true; success without `needsOtp` does not call
    // `onLoginSuccess` here.
    LaunchedEffect(loginState.loginSuccess) {
        if (loginState.loginSuccess && loginState.needsOtp) {
            onLoginSuccess()
        }
    }

    val tokens = LocalSkinTokens.current
    val cs = MaterialTheme.colorScheme
    val hazeState = remember { HazeState() }
    // Paper skins use the notebook specimen image; every other skin uses the login hero. The same
    // resource feeds both the glass background and `HeroImage`.
    val heroRes = if (tokens.isPaper) R.drawable.skin_notebook_specimen else R.drawable.skin_login_hero
    // 表单主体（玻璃态置于背景图之上的浮动卡片）
    val formContent: @Composable (Modifier) -> Unit = { mod ->
        Column(mod, horizontalAlignment = Alignment.CenterHorizontally) {
            // `formContent` takes its outer Modifier as a parameter, so the wide and narrow
            // layouts can size and offset the same column differently.
            Brand()
            Spacer(Modifier.height(18.dp))
            // 会话失效提示
            val sessionNotice by SessionGuard.notice.collectAsState()
            // The banner exists only while `SessionGuard.notice` holds a value. Tapping the button
            // clears it there, which makes the collected value null and removes the banner.
            if (sessionNotice != null) {
                Surface(
                    modifier = Modifier
                        .widthIn(max = 480.dp)
                        .fillMaxWidth()
                        .padding(bottom = 14.dp),
                    shape = RoundedCornerShape(14.dp),
                    color = tokens.accent,
                ) {
                    Row(
                        Modifier.padding(start = 16.dp, end = 4.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // `sessionNotice` is a delegated local, so Kotlin cannot smart-cast it
                        // after the null check; the elvis supplies a non-null String.
                        Text(
                            text = sessionNotice ?: "",
                            modifier = Modifier
                                .weight(1f)
                                .padding(vertical = 12.dp),
                            color = tokens.onAccent,
                            fontSize = 14.sp,
                        )
                        // Clears the shared notice in `SessionGuard` rather than hiding it
                        // locally, so the banner stays gone until a new notice is published.
                        TextButton(onClick = { SessionGuard.clearNotice() }) {
                            Text("知道了", color = tokens.onAccent)
                        }
                    }
                }
            }
            // Receives the same `hazeState` that the full-screen glass image registers as its
            // source, so the card blurs exactly that image.
            FormCard(hazeState) {
                Text(
                    "欢迎回来",
                    style = MaterialTheme.typography.headlineSmall,
                    fontFamily = tokens.headingFont
                )
                Text(
                    if (smsMode) "使用已绑定的手机号接收短信验证码" else "请登录您的账号",
                    style = MaterialTheme.typography.bodyMedium,
                    color = cs.onSurfaceVariant,
                    modifier = Modifier.padding(top = 2.dp, bottom = 16.dp)
                )
                // Switching mode updates local state, persists the choice through
                // `SmsLoginDraft.setMode`, and clears any login error, so an error from the
                // previous mode is not shown after the switch.
                LoginModeTabs(
                    smsMode = smsMode,
                    onChange = {
                        smsMode = it
                        SmsLoginDraft.setMode(context, it)
                        viewModel.clearLoginError()
                    },
                )
                Spacer(Modifier.height(18.dp))
                // The SMS branch takes no parameters from this screen. `account` and `password`
                // keep their values while hidden and reappear when switching back.
                if (smsMode) {
                    SmsLoginForm()
                } else {
                // The containers are translucent, at 0.9 alpha focused and 0.7 unfocused, so the
                // card background shows through the fields.
                val fieldColors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = cs.surfaceContainerLowest.copy(alpha = 0.9f),
                    unfocusedContainerColor = cs.surfaceContainerLowest.copy(alpha = 0.7f),
                )
                // The IME Next action moves focus down to the password field.
                OutlinedTextField(
                    value = account,
                    onValueChange = { account = it },
                    label = { Text("用户名") },
                    leadingIcon = { Icon(Icons.Default.Person, null) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = {
                        focusManager.moveFocus(FocusDirection.Down)
                    }),
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("login_username"),
                    shape = MaterialTheme.shapes.medium,
                    colors = fieldColors
                )
                Spacer(Modifier.height(12.dp))
                // Done clears focus and calls `login` only when both fields are non-blank. For
                // example, `account` "a" with `password` "   " does nothing.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("密码") },
                    leadingIcon = { Icon(Icons.Default.Lock, null) },
                    trailingIcon = {
                        IconButton(onClick = { passwordVisible = !passwordVisible }) {
                            // The icon shows the current visibility state, and the content
                            // description names what tapping will do.
                            Icon(
                                if (passwordVisible) Icons.Default.Visibility else Icons.Default.VisibilityOff,
                                contentDescription = if (passwordVisible) "隐藏密码" else "显示密码"
                            )
                        }
                    },
                    singleLine = true,
                    visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        focusManager.clearFocus()
                        if (account.isNotBlank() && password.isNotBlank()) viewModel.login(account, password)
                    }),
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("login_password"),
                    shape = MaterialTheme.shapes.medium,
                    colors = fieldColors
                )
                Text(
                    "密码登录后需邮箱验证码确认",
                    style = MaterialTheme.typography.bodySmall,
                    color = cs.onSurfaceVariant,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                )
                // During the fade-out, `AnimatedVisibility` still composes this content after
                // `error` has become null, so `orEmpty()` renders an empty string instead of
                // failing.
                AnimatedVisibility(loginState.error != null, enter = fadeIn() + slideInVertically(), exit = fadeOut()) {
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp),
                        shape = RoundedCornerShape(12.dp),
                        color = cs.errorContainer
                    ) {
                        Text(
                            loginState.error.orEmpty(),
                            modifier = Modifier.padding(12.dp),
                            color = cs.onErrorContainer,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                Spacer(Modifier.height(22.dp))
                // The button is enabled only when no request is running and both fields hold
                // non-whitespace text. For example, `isLoading` false, `account` "lab", `password`
                // "" gives false.
                val canSubmit = !loginState.isLoading && account.isNotBlank() && password.isNotBlank()
                Button(
                    onClick = {
                        focusManager.clearFocus()
                        viewModel.login(account, password)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(54.dp)
                        .testTag("login_submit"),
                    enabled = canSubmit,
                    shape = MaterialTheme.shapes.extraLarge
                ) {
                    // While loading, a spinner replaces the label. The button is also disabled
                    // then, because `canSubmit` is false.
                    if (loginState.isLoading) {
                        LoadingSpinner(size = 24.dp, color = cs.onPrimary)
                    } else {
                        Text("登  录", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                }
            }
            // Glass skins use `onSurface` for the version text; the other skins use
            // `onSurfaceVariant`.
            Text(
                "MTC Lab 2.0.3",
                style = MaterialTheme.typography.labelSmall,
                color = if (tokens.isGlass) cs.onSurface else cs.onSurfaceVariant,
                modifier = Modifier.padding(top = 18.dp, bottom = 8.dp)
            )
        }
    }

    // `BoxWithConstraints` exposes `maxWidth` and `maxHeight` for choosing a layout.
    // `testTagsAsResourceId` exposes the `testTag` values below as resource ids to UI Automator.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .semantics { testTagsAsResourceId = true },
    ) {
        // Wide requires at least 840dp of width and landscape proportions. For example, 900×600 is
        // wide; 900×1000 and 700×400 are not. `fixedWidth` (at least 600dp) only enlarges the
        // stacked hero or spacer.
        val isWide = maxWidth >= 840.dp && maxWidth > maxHeight
        val fixedWidth = maxWidth >= 600.dp

        // 玻璃态：全屏背景图作为 haze 采样源
        if (tokens.isGlass) {
            // Glass skins draw one image under everything and mark it as the haze source. In dark
            // themes it is dimmed to 0.36 alpha.
            Image(
                painter = painterResource(heroRes),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .hazeSource(state = hazeState),
                contentScale = ContentScale.Crop,
                alignment = Alignment.TopCenter,
                alpha = if (tokens.dark) 0.36f else 1f,
            )
        }

        // The wide layout splits the width evenly: hero or empty space on the left, and on the
        // right a scrollable form that is padded for system bars and the keyboard.
        if (isWide) {
            Row(Modifier.fillMaxSize()) {
                // Glass skins already draw the image full-screen, so a weighted `Spacer` only
                // reserves the left half and keeps the form on the right.
                if (!tokens.isGlass) {
                    HeroImage(heroRes, Modifier
                        .weight(1f)
                        .fillMaxHeight(), wide = true)
                } else {
                    Spacer(Modifier.weight(1f))
                }
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState())
                        .systemBarsPadding()
                        .imePadding(),
                    contentAlignment = Alignment.Center
                ) {
                    // The form is capped at 480dp wide and centred in its half by the Box's
                    // `contentAlignment`.
                    formContent(Modifier.widthIn(max = 480.dp).padding(horizontal = 32.dp, vertical = 24.dp))
                }
            }
        } else {
            // The stacked layout scrolls as a whole, and `imePadding` lets the fields scroll above
            // the keyboard.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .imePadding(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The hero is 380dp tall on screens at least 600dp wide and 250dp otherwise. The
                // glass spacer is 20dp shorter in each case, 360dp or 230dp.
                if (!tokens.isGlass) {
                    HeroImage(heroRes, Modifier
                        .fillMaxWidth()
                        .height(if (fixedWidth) 380.dp else 250.dp), wide = false)
                } else {
                    // 玻璃态：卡片下移，露出上方背景图
                    Spacer(Modifier.height(if (fixedWidth) 360.dp else 230.dp))
                }
                // The -36dp offset pulls the card up over the faded bottom of the hero for skins
                // other than glass and Bento. Offset moves drawing only, so the column's measured
                // height is unchanged.
                formContent(
                    Modifier
                        .widthIn(max = 480.dp)
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp)
                        .offset(y = if (!tokens.isGlass && tokens.skin != Skin.BENTO) (-36).dp else 0.dp)
                        .navigationBarsPadding()
                )
            }
        }
    }
}

/**
 * The corner shape depends on the skin. Expressive rounds the edge facing the form: the right
 * corners when wide, the bottom corners when stacked. Bento uses the skin's card radius, and all
 * other skins stay square.
 */
@Composable
private fun HeroImage(res: Int, modifier: Modifier, wide: Boolean) {
    val tokens = LocalSkinTokens.current
    val shape: Shape = when (tokens.skin) {
        Skin.EXPRESSIVE -> if (wide) RoundedCornerShape(topEnd = 40.dp, bottomEnd = 40.dp) else RoundedCornerShape(bottomStart = 40.dp, bottomEnd = 40.dp)
        Skin.BENTO -> RoundedCornerShape(tokens.cardRadius)
        else -> RoundedCornerShape(0.dp)
    }
    // For Bento, status-bar and 12dp padding come before `clip`, so the rounded clip follows the
    // inset box instead of the screen edge.
    Box(
        modifier
            .let { if (tokens.skin == Skin.BENTO) it.statusBarsPadding().padding(12.dp) else it }
            .clip(shape),
        contentAlignment = Alignment.TopStart
    ) {
        Image(
            painter = painterResource(res),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            alignment = Alignment.TopCenter,
            alpha = if (tokens.dark) 0.6f else 1f
        )
        // Skins other than Bento get a gradient overlay. When wide, both stops are transparent, so
        // nothing visible is added. When stacked, the four stops fall at 0, 1/3, 2/3 and 1. On a
        // 250dp hero, the fade starts about 83dp down and reaches opaque background at the bottom
        // edge.
        if (tokens.skin != Skin.BENTO) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            colors = if (wide) listOf(Color.Transparent, Color.Transparent) else listOf(
                                Color.Transparent,
                                Color.Transparent,
                                tokens.opaqueBackground.copy(alpha = 0.85f),
                                tokens.opaqueBackground
                            )
                        )
                    )
            )
        }
    }
}

/**
 * Brand header of an icon tile plus title and subtitle. Glass skins place it on a rounded,
 * translucent surface pill, at 0.55 alpha in dark themes and 0.72 in light themes.
 */
@Composable
private fun Brand() {
    val tokens = LocalSkinTokens.current
    val cs = MaterialTheme.colorScheme
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (tokens.isGlass) {
                Modifier.clip(RoundedCornerShape(18.dp)).background(cs.surface.copy(if (tokens.dark) 0.55f else 0.72f)).padding(horizontal = 10.dp, vertical = 8.dp)
            } else Modifier),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The logo tile uses a fixed two-colour gradient and a white icon, the same in every skin.
        Box(
            Modifier
                .size(46.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Brush.linearGradient(listOf(Color(0xFF0D7377), Color(0xFF2B55D6)))),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Outlined.Science, null, Modifier.size(26.dp), tint = Color.White)
        }
        Spacer(Modifier.width(12.dp))
        Column(horizontalAlignment = Alignment.Start) {
            Text(
                "MTC Lab",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.ExtraBold,
                color = cs.onSurface,
                fontFamily = tokens.headingFont
            )
            // In glass skins the subtitle uses `onSurface` instead of `onSurfaceVariant`, matching
            // the pill background above.
            Text("具身智能与细胞工厂课题组 · 学习内网", style = MaterialTheme.typography.bodySmall, color = if (tokens.isGlass) cs.onSurface else cs.onSurfaceVariant)
        }
    }
}

/** 登录表单卡片：玻璃态用 hazeEffect 模糊采样背景，其余皮肤使用各自的卡片样式。 */
@Composable
private fun FormCard(state: HazeState, content: @Composable ColumnScope.() -> Unit) {
    // Each branch builds a Modifier chain applied between `fillMaxWidth` and the inner padding
    // below.
    val tokens = LocalSkinTokens.current
    val cs = MaterialTheme.colorScheme
    // Paper cards use 6dp corners; all other skins use 28dp. The same shape drives the shadow,
    // clip and border.
    val shape = RoundedCornerShape(if (tokens.isPaper) 6.dp else 28.dp)
    // The branches are tested in order, so `isGlass` takes precedence over `isPaper` and the skin
    // checks.
    val mod = when {
        // Glass: the shadow appears only in light themes. `clip` runs before `hazeEffect`, so the
        // blur stays inside the rounded shape. `fallbackTint`, which is denser than the normal
        // tint, is what haze paints when it cannot blur.
        tokens.isGlass -> Modifier
            .shadow(if (tokens.dark) 0.dp else 18.dp, shape, ambientColor = Color(0x331C3A6E), spotColor = Color(0x331C3A6E))
            .clip(shape)
            .hazeEffect(state = state, style = HazeStyle(
                backgroundColor = tokens.opaqueBackground,
                tints = listOf(HazeTint(Color(if (tokens.dark) 0x99141E36L else 0x9EFFFFFFL))),
                blurRadius = 30.dp,
                noiseFactor = 0.04f,
                fallbackTint = HazeTint(Color(if (tokens.dark) 0xE6141E36L else 0xEBFFFFFFL)),
            ))
            .border(1.dp, tokens.cardBorder, shape)
        // Paper cards are flat: a card colour with a 1dp rule-coloured border and no shadow.
        tokens.isPaper -> Modifier.clip(shape).background(tokens.card).border(1.dp, tokens.rule, shape)
        // Bento uses a tinted 8dp shadow in light themes and the skin's card colour.
        tokens.skin == Skin.BENTO -> Modifier.shadow(if (tokens.dark) 0.dp else 8.dp, shape, ambientColor = Color(0x22141A2C), spotColor = Color(0x22141A2C)).clip(shape).background(tokens.card)
        else -> Modifier.shadow(if (tokens.dark) 0.dp else 6.dp, shape).clip(shape).background(cs.surfaceContainerLowest)
    }
    // The 22dp padding comes after the clip and background, so it insets the content within the
    // card rather than shrinking the card.
    Column(Modifier.fillMaxWidth().then(mod).padding(22.dp), horizontalAlignment = Alignment.Start) { content() }
}

/**
 * A stateless two-tab switch. The caller owns `smsMode` and decides what happens in `onChange`.
 */
@Composable
private fun LoginModeTabs(smsMode: Boolean, onChange: (Boolean) -> Unit) {
    val tokens = LocalSkinTokens.current
    val cs = MaterialTheme.colorScheme
    // 两个等宽标签：容器内边距 4，间距 4，每个标签高 40。
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(if (tokens.isPaper) 4.dp else 50.dp))
            .background(if (tokens.isGlass) cs.onSurface.copy(alpha = 0.06f) else cs.surfaceContainer)
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each entry pairs the mode value with its label, and a tab is selected when its value
        // equals `smsMode`. Tapping the already-selected tab still calls `onChange` with the same
        // value.
        listOf(false to "密码登录", true to "手机验证码登录").forEach { (value, label) ->
            val selected = value == smsMode
            // Selection is shown differently by skin: paper skins get a 1dp primary border without
            // elevation, and the others get 1dp shadow elevation without a border.
            Surface(
                onClick = { onChange(value) },
                color = if (selected) cs.surfaceContainerLowest else Color.Transparent,
                shape = RoundedCornerShape(if (tokens.isPaper) 3.dp else 50.dp),
                shadowElevation = if (selected && !tokens.isPaper) 1.dp else 0.dp,
                border = if (selected && tokens.isPaper) BorderStroke(1.dp, cs.primary) else null,
                modifier = Modifier
                    .weight(1f)
                    .height(40.dp)
                    .testTag(if (value) "tab_sms" else "tab_password"),
            ) {
                // Centring the label in a Box keeps single-line text vertically centred within the
                // fixed 40dp tab height.
                Box(contentAlignment = Alignment.Center) {
                    Text(
                        label,
                        color = if (selected) cs.primary else cs.onSurfaceVariant,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        fontSize = 14.sp,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
