package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 单行用户名，超长时省略。 */
@Composable
fun UserName(name: String, fontSize: TextUnit, color: Color, modifier: Modifier = Modifier) =
    Text(text = name, color = color, fontSize = fontSize, fontWeight = FontWeight.SemiBold,
        overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = modifier)

/** 角色主题点缀：板主=紫 / 主力=青 / 新人=浅灰。 */
@Composable
fun bbsTone(modRole: String, bigRole: String): Color = when {
    // Moderator roles are checked first, so a moderator who is also "core" or "rookie" still gets
    // the purple tone.
    modRole in listOf("super", "admin", "mod") -> Color(0xFFB794F4)
    bigRole == "core" -> Color(0xFF0FB9AA)
    bigRole == "rookie" -> Color(0xFFA7B2C4)
    else -> bbsColors().text
}

/* -------------------- 小骨架屏 -------------------- */

@Composable
fun BbsSkel(width: Dp, height: Dp) {
    val bc = MaterialTheme.colorScheme.surfaceVariant
    // Each skeleton runs its own transition, so several on screen pulse independently.
    val t = rememberInfiniteTransition()
    // Alpha pulses between 0.55 and 1, taking 800 ms each way. Reverse mode fades back instead of
    // jumping to the start value.
    val a by t.animateFloat(
        0.55f, 1f, infiniteRepeatable(tween(800), RepeatMode.Reverse))
    Box(Modifier.width(width).height(height).clip(RoundedCornerShape(6.dp))
        .background(bc.copy(alpha = a)))
}

/** 圆形实心按钮(半透白底加描边)。 */
@Composable
private fun AtButton(size: Dp, icon: ImageVector, onClick: () -> Unit) {
    // The icon is half the button size, so a 40.dp button gets a 20.dp icon.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.16f))
            .border(1.dp, Color.White.copy(alpha = 0.30f), CircleShape)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, Modifier.size(size * 0.5f), tint = Color.White) }
}

/* -------------------- 空态 + 数字小样式 -------------------- */

@Composable
fun EmptyState(icon: ImageVector, title: String, sub: String = "",
               action: String? = null, onAction: (() -> Unit)? = null) {
    val c = bbsColors()
    Column(Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 56.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(72.dp).clip(CircleShape).background(c.accentSoft), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(34.dp), tint = c.accent)
        }
        Spacer(Modifier.height(16.dp))
        Text(title, color = c.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        // A blank sub, including the default "", drops both the spacer and the text, so no gap is
        // left under the title.
        if (sub.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(sub, color = c.sub, fontSize = 13.sp, lineHeight = 19.sp)
        }
        // The button appears only when both the label and the callback are given. Either one alone
        // shows nothing.
        if (action != null && onAction != null) {
            Spacer(Modifier.height(18.dp))
            FilledTonalButton(onClick = onAction) { Text(action) }
        }
    }
}

@Composable
fun StatItem(icon: ImageVector, n: Int, tint: Color, highlight: Boolean = false) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(15.dp), tint = tint)
        Spacer(Modifier.width(3.dp))
        // 12345 shows as "1.2w" and 9999 stays "9999". With highlight off, the weight is null and
        // the text's default weight is used.
        Text(compactNum(n), color = tint, fontSize = 12.5.sp,
            fontWeight = if (highlight) FontWeight.SemiBold else null)
    }
}

/** 缩略数字显示，万以上以 w 为单位。 */
fun compactNum(n: Int) = if (n >= 10000) "%.1fw".format(n / 10000f) else n.toString()
