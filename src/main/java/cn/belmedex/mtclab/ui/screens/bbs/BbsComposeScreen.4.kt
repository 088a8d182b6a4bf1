package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.belmedex.mtclab.bbs.BCategory
import cn.belmedex.mtclab.bbs.BMeta
import cn.belmedex.mtclab.ui.viewmodel.BbsComposeViewModel

// Category chip row, tag chip row with its input field, and the AI suggestion request.
@Composable
private fun FlowRowScope.categoryChips(meta: State<BMeta?>, c: BbsColors, model: BbsComposeViewModel, st: State<BbsComposeState>) {
    // With no meta or no categories, the row renders nothing.
    val cats = metaOf(meta)?.categories.orEmpty()
    cats.forEach { cat ->
        val on = composeStateOf(st).catId == cat.id
        val col = catColor(cat, c.accent)
        // A selected chip gets a tint of its category colour, stronger on dark themes (0.25
        // against 0.13 alpha), plus a border in that colour. Unselected chips use the plain chip
        // colour and an invisible border.
        Row(
            Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(if (on) col.copy(alpha = if (c.dark) 0.25f else 0.13f) else c.chip)
                .border(1.dp, if (on) col else Color.Transparent, RoundedCornerShape(10.dp))
                .clickable { model.setCat(cat.id) }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(7.dp).clip(CircleShape).background(col))
            Spacer(Modifier.width(6.dp))
            Text(cat.name, fontSize = 13.5.sp, color = if (on) col else c.text,
                fontWeight = if (on) FontWeight.SemiBold else null)
        }
    }
}

/**
 * Each existing tag is shown as a selected chip that removes the tag when tapped.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun FlowRowScope.tagChips(c: BbsColors, model: BbsComposeViewModel, st: State<BbsComposeState>, tagInput: MutableState<String>) {
    composeStateOf(st).tags.forEach { t ->
        InputChip(selected = true, onClick = { model.removeTag(t) }, label = { Text("#$t") },
            trailingIcon = { Icon(Icons.Outlined.Close, null, Modifier.size(14.dp)) })
    }
    // At most five tags; the input field disappears once the limit is reached.
    if (composeStateOf(st).tags.size < 5) {
        BasicTextField(
            value = tagInputOf(tagInput),
            onValueChange = { v ->
                val next = if (v.endsWith(",") || v.endsWith("，") || v.endsWith(" ")) {
                    model.addTag(v.dropLast(1)); ""
                } else v.take(20)
                setTagInput(tagInput, next)
            },
            textStyle = TextStyle(color = c.text, fontSize = 14.sp),
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onTagInputAction(model, tagInput, this) }),
            cursorBrush = SolidColor(c.accent),
            decorationBox = { inner ->
                Box(Modifier.height(32.dp).widthIn(min = 120.dp)
                    .clip(RoundedCornerShape(8.dp)).background(c.chip)
                    .padding(horizontal = 10.dp), contentAlignment = Alignment.CenterStart) {
                    // The hint shows only while the input is empty. It is drawn before inner(), so
                    // the editable text sits on top of it.
                    if (tagInputOf(tagInput).isEmpty()) Text("+ 添加标签", fontSize = 13.sp, color = c.faint)
                    inner()
                }
            },
        )
    }
}

/**
 * Only the body's plain text is sent. Selection and composition ranges are ignored.
 */
private fun requestAiSuggest(model: BbsComposeViewModel, bodyState: MutableState<TextFieldValue>) {
    model.aiSuggest(bodyFieldValueOf(bodyState).text)
}
