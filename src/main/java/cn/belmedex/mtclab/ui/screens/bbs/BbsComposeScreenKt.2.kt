package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.belmedex.mtclab.bbs.BMeta
import cn.belmedex.mtclab.bbs.BTag
import cn.belmedex.mtclab.ui.viewmodel.BbsComposeState

// Closes the discard dialog, then navigates back.
private fun onBackClicked(nav: BbsNav, showDiscard: MutableState<Boolean>) {
    // The dialog flag is cleared before navigating so the dialog is not left open if this screen
    // is shown again.
    showDiscard.value = false
    nav.back()
}

// ─────────────────────────────────────────
// Toolbar button
// ─────────────────────────────────────────
@Composable
private fun ToolBtn(icon: ImageVector, label: String, on: Boolean = false, onClick: () -> Unit) {
    val colors = bbsColors()
    IconButton(onClick = onClick, modifier = Modifier.size(44.dp)) {
        Icon(
            imageVector        = icon,
            contentDescription = label,
            modifier           = Modifier.size(22.dp),
            tint               = if (on) colors.accent else colors.sub,
        )
    }
}

// ─────────────────────────────────────────
// 类型 Chip
// ─────────────────────────────────────────
@Composable
private fun KindChip(
    label: String,
    icon: ImageVector,
    on: Boolean,
    col: Color,
    onClick: () -> Unit,
) {
    val colors = bbsColors()
    val shape = RoundedCornerShape(20.dp)
    // Modifier order matters: clip comes before background and clickable so the fill and the
    // ripple stay inside the rounded shape, and padding comes last so the whole padded area
    // responds to taps.
    Row(
        Modifier
            .clip(shape)
            .background(if (on) col.copy(alpha = if (colors.dark) .25f else .12f) else colors.chip)
            .border(1.dp, if (on) col.copy(alpha = .6f) else Color.Transparent, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector        = icon,
            contentDescription = null,
            modifier           = Modifier.size(16.dp),
            tint               = if (on) col else colors.sub,
        )
        Spacer(Modifier.width(5.dp))
        Text(
            label, fontSize = 13.5.sp,
            fontWeight = if (on) FontWeight.SemiBold else null,
            color      = if (on) col else colors.sub,
        )
    }
}

// —— State accessors ——
private fun readComposeState(state: State<BbsComposeState>): BbsComposeState = state.value
private fun readBMeta(state: State<BMeta>): BMeta = state.value
private fun readStringState1(target: State<String>): String = target.value
private fun readStringState2(target: State<String>): String = target.value
private fun setTextFieldState(target: MutableState<TextFieldValue>, value: TextFieldValue) {
    target.value = value
}
private fun setStringValue(target: MutableState<String>, value: String) {
    target.value = value
}
private fun setTagList(target: MutableState<List<BTag>>, value: List<BTag>) {
    target.value = value
}
private fun setStringValue2(target: MutableState<String>, value: String) {
    target.value = value
}
