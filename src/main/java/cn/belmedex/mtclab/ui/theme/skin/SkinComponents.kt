/*
 * Skin-aware Compose pieces that read LocalSkinTokens and branch on the active skin to pick
 * shapes, colors, borders, shadows and progress visuals behind one call signature. Avatars combine
 * skinAvatarShape, which under the SHAPES style springs a polygon toward a circle while pressed,
 * with avatarColors, which picks a color pair from the name's hash. Cards, section titles and tags
 * vary corner radius, border, shadow and weight by skin. The progress ring and bar use wavy
 * Material indicators for EXPRESSIVE; the ring draws its own arcs for the other skins. Because
 * skin and theme come from composition locals, a change of skin recomposes callers into the new
 * look.
 */
package cn.belmedex.mtclab.ui.theme.skin

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LinearWavyProgressIndicator
import androidx.compose.material3.CircularWavyProgressIndicator
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.graphics.shapes.Morph
import androidx.graphics.shapes.RoundedPolygon
import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * 通用皮肤组件 —— 同一签名在不同皮肤下呈现不同的样式。
 *
 *  - [SkinAvatar]    性格化头像（Expressive：按压时形状动画）
 *  - [SkinCard] /
 *    [SkinSectionTitle] 主题外壳（按皮肤取圆角 / 阴影 / 描边；Paper 类标题带底线）
 *  - [SkinProgressRing] 圆环主角（Expressive 波浪环 / Bento 粗环 / Glass 渐变弧 / Notebook 细线）
 *  - [SkinLinearProgress] 线性进度（Expressive 波浪条）
 */

/** 头像按 kind 取的外形样本（Expressive 下按压时形变为圆） */
private fun polygonFor(kind: AvatarKind): RoundedPolygon = when (kind) {
    // The when has no else branch, so adding a value to AvatarKind fails to compile here until it
    // gets a polygon.
    AvatarKind.PERSON -> MaterialShapes.Cookie9Sided
    AvatarKind.GROUP -> MaterialShapes.Clover4Leaf
    AvatarKind.TOOL -> MaterialShapes.Cookie12Sided
}

/**
 * 取得随皮肤变化的头像形状。调用方需配合 [androidx.compose.foundation.interaction.collectIsPressedAsState]
 * + clip 使用。
 */
@Composable
fun skinAvatarShape(kind: AvatarKind, size: Dp, pressed: Boolean = false): Shape {
    val skin = LocalSkinTokens.current
    return when (skin.avatarStyle) {
        AvatarStyle.SHAPES -> {
            // Keyed on kind, so the Morph is built once per avatar kind rather than on every
            // animation frame.
            val morph = remember(kind) { Morph(polygonFor(kind), MaterialShapes.Circle) }
            // 静止为对应样本多边形(progress=0)，按压时形变为圆(progress=1)；弹簧回弹出果冻感
            val progress by animateFloatAsState(
                targetValue = if (pressed) 1f else 0f,
                animationSpec = spring(dampingRatio = 0.6f, stiffness = 800f),
                label = "avatarMorph",
            )
            // Keyed on progress as well, so each spring frame yields a new shape and the clip
            // follows the animation. Between frames the same instance is reused.
            remember(morph, progress) { MorphShape(morph, progress) }
        }
        // The pressed flag is ignored in this branch and the next one. Non-person corners are 32%
        // of size, e.g. 40dp gives 12.8dp.
        AvatarStyle.CIRCLE -> if (kind == AvatarKind.PERSON) CircleShape else RoundedCornerShape(size * 0.32f)
        // Half the size makes the person avatar fully round, e.g. 20dp on 40dp. Other kinds get
        // 30%, i.e. 12dp.
        AvatarStyle.ROUNDED -> RoundedCornerShape(if (kind == AvatarKind.PERSON) size * 0.5f else size * 0.3f)
    }
}

/** 按 seed 在「容器色板」里取一对（容器色 + 容器上文字色） */
@Composable
fun avatarColors(seed: String): Pair<Color, Color> {
    val scheme = MaterialTheme.colorScheme
    val skin = LocalSkinTokens.current
    val pairs = listOf(
        scheme.primaryContainer to scheme.onPrimaryContainer,
        scheme.tertiaryContainer to scheme.onTertiaryContainer,
        scheme.secondaryContainer to scheme.onSecondaryContainer,
        skin.accent to skin.onAccent,
    )
    // Masking with 0x7fffffff clears the sign bit so the modulo is never negative; Math.abs would
    // stay negative for Int.MIN_VALUE. For example, a hash of -5 becomes 2147483643, and % 4 gives
    // 3, which selects the accent pair. A given name always maps to the same pair, and reordering
    // the list recolors existing names.
    return pairs[(seed.hashCode() and 0x7fffffff) % pairs.size]
}

/**
 * 性格化头像：无图按名字末字 + 挑色/换形；有图 Coil 加载 + 跟随形状裁切。
 * @param name 用于末字与配色种子
 * @param url 可空的头像地址
 */
@Composable
fun SkinAvatar(
    name: String,
    url: String? = null,
    size: Dp = 40.dp,
    kind: AvatarKind = AvatarKind.PERSON,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    val skin = LocalSkinTokens.current
    // Expressive 下 press 时形状形变；其余皮肤始终是稳定形状（不跟随 press）
    val interaction = remember { MutableInteractionSource() }
    // The same interaction source goes to clickable below. Without onClick nothing emits presses,
    // so pressed stays false and the shape never morphs.
    val pressed = interaction.collectIsPressedAsState().value
    val shape = skinAvatarShape(kind, size, pressed)

    val (container, onContainer) = avatarColors(name)
    // Clip comes before clickable and background so both the ripple and the fill stay inside the
    // shape. The Paper border reuses the same shape so it traces the clipped outline.
    val ringModifier = Modifier.size(size).clip(shape)
        .then(if (onClick != null) Modifier.clickable(interactionSource = interaction, indication = ripple(), onClick = onClick) else Modifier)
        .background(container)
        .then(if (skin.isPaper) Modifier.border(1.dp, skin.rule, shape) else Modifier)

    // The caller's modifier comes first, so any padding it adds lies outside the clipped avatar.
    Box(modifier = modifier.then(ringModifier), contentAlignment = Alignment.Center) {
        // A null, empty or whitespace-only url falls back to the text initial.
        if (!url.isNullOrBlank()) {
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current).data(url).crossfade(true).build(),
                contentDescription = name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // Takes the last character after trimming, e.g. "Li Hua " gives "a"; a blank name
            // shows "?". The font size below is 42% of the avatar size, e.g. 16.8sp on 40dp.
            val initial = name.trim().takeLast(1).ifEmpty { "?" }
            Text(
                text = initial,
                fontWeight = FontWeight.Bold,
                fontFamily = skin.headingFont,
                color = onContainer,
                fontSize = (size.value * 0.42f).sp,
                maxLines = 1,
            )
        }
    }
}

/** 主题外壳卡片：按圆角 / 描边 / 阴影呈现「这一个」的外壳 */
@Composable
fun SkinCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    color: Color? = null,
    radius: Dp? = null,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    val skin = LocalSkinTokens.current
    // An explicit radius overrides the skin's card radius for this card only.
    val shape = RoundedCornerShape(radius ?: skin.cardRadius)
    val container = color ?: skin.card
    // Bento 浅色带阴影；Glass 浅色通透阴影；其余无阴影
    val shadow = when {
        // Only light Bento and light Glass get shadows. Dark variants of every skin fall through
        // to no shadow.
        skin.skin == Skin.BENTO && !skin.dark -> Modifier.shadow(6.dp, shape, ambientColor = Color(0x22141A2C), spotColor = Color(0x22141A2C))
        skin.isGlass && !skin.dark -> Modifier.shadow(10.dp, shape, ambientColor = Color(0x261C3A6E), spotColor = Color(0x261C3A6E))
        else -> Modifier
    }
    // A fully transparent cardBorder means no border at all, rather than an invisible 1dp stroke.
    val border = if (skin.cardBorder.alpha > 0f) BorderStroke(1.dp, skin.cardBorder) else null
    // Two Surface calls are needed because the clickable Surface overload takes a non-null
    // onClick. The shadow is chained after the caller's modifier in both.
    if (onClick != null) {
        Surface(
            onClick = onClick,
            shape = shape,
            color = container,
            border = border,
            modifier = modifier.then(shadow),
        ) { Column(Modifier.padding(contentPadding), content = content) }
    } else {
        Surface(
            shape = shape,
            color = container,
            border = border,
            modifier = modifier.then(shadow),
        ) { Column(Modifier.padding(contentPadding), content = content) }
    }
}

/** 分组标题：Paper 类皮肤下为半粗标题 + 底线；其余为粗体 */
@Composable
fun SkinSectionTitle(
    text: String,
    modifier: Modifier = Modifier,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    val skin = LocalSkinTokens.current
    Column(modifier) {
        // The title's weight(1f) takes the remaining width, pushing trailing content to the end
        // edge.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = text,
                style = MaterialTheme.typography.titleMedium,
                fontFamily = skin.headingFont,
                fontWeight = if (skin.isPaper) FontWeight.SemiBold else FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            trailing()
        }
        // Only Paper skins get the 4dp gap and a rule-colored divider under the title row.
        if (skin.isPaper) {
            Spacer(Modifier.height(4.dp))
            HorizontalDivider(thickness = 1.dp, color = skin.rule)
        }
    }
}

/**
 * 进度圆环主角 —— 各皮肤各一种语汇，progress 0→1。
 * @param center 中心内容（百分比文字 / 自定义）
 * [color] 调用方传入的颜色；未传用 primary
 */
@Composable
fun SkinProgressRing(
    progress: Float,
    size: Dp,
    center: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    color: Color? = null,
) {
    val skin = LocalSkinTokens.current
    val scheme = MaterialTheme.colorScheme
    // Out-of-range input is clamped, e.g. 1.3 draws a full ring and -0.2 an empty one.
    val target = progress.coerceIn(0f, 1f)
    // 环「从 0 起转」——进度值变化时平滑动画到目标
    val sweep = remember { Animatable(0f) }
    // The Animatable is remembered without a key, so the first composition starts at 0 and sweeps
    // up. A new target restarts the effect, cancelling any running animation and continuing from
    // the current value.
    LaunchedEffect(target) { sweep.animateTo(target, tween(1400, easing = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1f))) }
    Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
        when (skin.skin) {
            Skin.EXPRESSIVE -> {
                val d = LocalDensity.current
                // Track and indicator share a 6dp round-capped stroke, converted to pixels with
                // the current density.
                CircularWavyProgressIndicator(
                    progress = { sweep.value },
                    modifier = Modifier.fillMaxSize(),
                    stroke = Stroke(width = with(d) { 6.dp.toPx() }, cap = StrokeCap.Round),
                    trackStroke = Stroke(width = with(d) { 6.dp.toPx() }, cap = StrokeCap.Round),
                    color = color ?: scheme.primary,
                    trackColor = scheme.surfaceContainerHighest,
                )
            }
            else -> {
                // Bento draws the thickest ring and Notebook the thinnest; every other
                // non-Expressive skin uses 8dp.
                val strokeW = when (skin.skin) {
                    Skin.BENTO -> 10.dp
                    Skin.NOTEBOOK -> 3.dp
                    else -> 8.dp
                }
                val track = when {
                    skin.isGlass -> scheme.onSurface.copy(alpha = 0.1f)
                    skin.isPaper -> skin.rule
                    else -> scheme.surfaceContainer
                }
                val brush = if (skin.isGlass) {
                    // Glass ignores the color parameter. The sweep gradient repeats its first hero
                    // color at the end so the gradient has no color jump at the seam. first()
                    // throws if heroColors is empty.
                    Brush.sweepGradient(listOf(skin.heroColors.first(), skin.heroColors.last(), skin.heroColors.first()))
                } else SolidColor(color ?: scheme.primary)
                Canvas(Modifier.fillMaxSize()) {
                    val sw = strokeW.toPx()
                    val inset = sw / 2
                    // The arc is inset by half the stroke so the stroke stays inside the bounds.
                    // For example, a 100px box with an 8px stroke gives a 92x92 arc at (4,4).
                    val arcSize = Size(this.size.width - sw, this.size.height - sw)
                    val topLeft = Offset(inset, inset)
                    drawArc(track, 0f, 360f, useCenter = false, topLeft = topLeft, size = arcSize, style = Stroke(width = sw))
                    // Starting at -90 degrees puts zero at twelve o'clock; progress 0.25 sweeps 90
                    // degrees clockwise. Paper skins use flat caps, the others round caps.
                    drawArc(
                        brush, startAngle = -90f, sweepAngle = 360f * sweep.value, useCenter = false,
                        topLeft = topLeft, size = arcSize,
                        style = Stroke(width = sw, cap = if (skin.isPaper) StrokeCap.Butt else StrokeCap.Round),
                    )
                }
            }
        }
        // Center content is composed after the ring, so it sits on top of it.
        center()
    }
}

/** 线性进度：Expressive 波浪条；其余标准（progress=null 为不定进度） */
@Composable
fun SkinLinearProgress(
    progress: Float?,
    modifier: Modifier = Modifier,
) {
    val skin = LocalSkinTokens.current
    if (skin.skin == Skin.EXPRESSIVE) {
        // A null progress selects the indeterminate overload. A non-null value is passed through
        // unclamped.
        if (progress == null) LinearWavyProgressIndicator(modifier) else LinearWavyProgressIndicator(progress = { progress }, modifier = modifier)
    } else {
        if (progress == null) LinearProgressIndicator(modifier = modifier) else LinearProgressIndicator(progress = { progress }, modifier = modifier)
    }
}

/** 标签：Paper 类皮肤小圆角 + 描边；其余胶囊 */
@Composable
fun SkinTag(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    val skin = LocalSkinTokens.current
    Surface(
        shape = RoundedCornerShape((if (skin.isPaper) 3 else 50).dp),
        color = color.copy(alpha = if (skin.dark) 0.18f else 0.12f),
        modifier = modifier,
        border = if (skin.isPaper) BorderStroke(1.dp, color.copy(alpha = 0.5f)) else null,
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            fontSize = 11.sp,
            color = color,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/**
 * 日历日期格外形：Expressive 下「今天」四边饼干形、选中项十二边饼干形；其余一律圆。
 */
@Composable
fun calDayShape(today: Boolean, selected: Boolean): Shape {
    val skin = LocalSkinTokens.current
    // When a day is both today and selected, the today polygon wins.
    return if (skin.skin == Skin.EXPRESSIVE && (today || selected)) {
        val polygon = if (today) MaterialShapes.Cookie4Sided else MaterialShapes.Cookie12Sided
        // Morphing a polygon into itself at progress 0 yields a static polygon shape. It is
        // remembered per polygon, so calls with the same flags reuse one instance.
        remember(polygon) { MorphShape(Morph(polygon, polygon), 0f) }
    } else {
        CircleShape
    }
}
