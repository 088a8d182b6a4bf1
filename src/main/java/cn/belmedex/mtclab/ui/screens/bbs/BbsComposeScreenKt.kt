/*
 * Draws the body of the forum post compose form. While state loads it shows only a spinner;
 * otherwise it shows a scrolling column with a post-kind choice, title, similar-post hints,
 * Markdown body, category picker, tag editor with suggestions, an AI-answer switch and secondary
 * actions. Data flows one way: BbsComposeState, meta and tag lists arrive as Compose State holders
 * read during composition. Edits go back either through view-model setters or straight into the
 * caller-owned holders for body text and tag input. Navigation leaves through BbsNav, and the
 * small chip, toolbar-button and State getter/setter helpers below serve the same screen.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.belmedex.mtclab.bbs.BMeta
import cn.belmedex.mtclab.bbs.BTag
import cn.belmedex.mtclab.ui.viewmodel.BbsComposeState
import cn.belmedex.mtclab.ui.viewmodel.BbsComposeViewModel
import androidx.compose.foundation.border
import androidx.compose.material3.IconButton
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 发帖页的内容区：题材、标题、相似帖提示、正文、分类、标签、AI 参考回答开关与底部操作。
 */
@Composable
internal fun BbsComposeBody(
    state: State<BbsComposeState>,
    colors: BbsColors,
    embedded: Boolean,
    model: BbsComposeViewModel,
    nav: BbsNav,
    bodyState: MutableState<TextFieldValue>,
    metaState: State<BMeta?>,
    tagInputState: MutableState<String>,
    tagsState: MutableState<List<BTag>>,
    pad: PaddingValues,
) {
    // Taking one snapshot keeps the whole pass on a single consistent state. Reading .value also
    // subscribes this composable, so a new state from the view-model triggers recomposition.
    val st = state.value

    // The early return skips the whole form while loading, so no field is drawn with default or
    // stale values before the real state arrives.
    if (st.loading) {
        Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    }

    Column(
        Modifier
            .fillMaxSize()
            .padding(pad)
            .verticalScroll(rememberScrollState()),
    ) {
        // 顶部：选择发帖类型（技术分享 / 求助提问）
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Selection is a plain string match on st.kind, so a kind other than "share" or "help"
            // highlights neither chip. remember(model) hands the chip the same onClick instance on
            // every recomposition for a given view-model.
            KindChip(
                "技术分享",
                Icons.Outlined.Lightbulb,
                st.kind == "share",
                Color(0xFF0E7490),
                remember(model) { { model.setKind("share") } },
            )
            KindChip(
                "求助提问",
                Icons.Outlined.HelpOutline,
                st.kind == "help",
                colors.help,
                remember(model) { { model.setKind("help") } },
            )
        }

        // 标题：大字号无边框，空时显示占位提示
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 8.dp),
        ) {
            // The placeholder and the text field overlap in the same Box, so the hint shows
            // through only while the title is empty. Its wording follows the chosen kind.
            if (st.title.isEmpty()) Text(
                if (st.kind == "help") "一句话描述你遇到的问题" else "标题：说清楚分享的是什么",
                color = colors.faint, fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
            )
            // The title lives in the view-model, not in local state, and is cut before it is
            // stored. Pasting 250 characters, for example, stores and shows only the first 200.
            BasicTextField(
                value = st.title,
                onValueChange = remember(model) { { s -> model.setTitle(s.take(200)) } },
                textStyle = TextStyle(color = colors.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, lineHeight = 28.sp),
                cursorBrush = SolidColor(colors.accent),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // 相似帖提示：仅在有疑似重复的已发帖时出现；点一条进详情
        if (st.similar.isNotEmpty()) {
            // This block is composed only when st.similar is non-empty, so an empty list leaves no
            // gap above the divider.
            Column(
                Modifier
                    .padding(horizontal = 16.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(colors.helpSoft)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
                Text(
                    "可能已经有人讨论过：",
                    color = colors.help, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
                )
                // The solved suffix appears only when solved is exactly true; null and false both
                // omit it. For example, a post with 3 replies reads "· title（3 回复）". The click
                // lambda is remembered per nav and item, so each row opens its own r.id.
                st.similar.forEach { r ->
                    Text(
                        "· ${r.title}（${r.replies} 回复" +
                                (if (r.solved == true) "，已解决" else "") + "）",
                        color = colors.text, fontSize = 13.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = remember(nav, r) { { nav.post(r.id) } })
                            .padding(vertical = 3.dp),
                    )
                }
            }
        }
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp),
            color = colors.line,
        )

        // 正文：支持 Markdown，空时显示写作提示
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 260.dp)
                .padding(horizontal = 18.dp, vertical = 6.dp),
        ) {
            // The body text is held in the caller's bodyState, not in BbsComposeState. The model
            // sees it only when aiSuggest or saveDraft is clicked and the text is passed in.
            if (bodyState.value.text.isEmpty()) Text(
                if (st.kind == "help")
                    "描述问题：\n1. 想做什么、现象是什么（报错原文、截图）\n2. 环境（软件版本、服务器、样品）\n3. 已经尝试过哪些办法\n\n支持 Markdown，可以用下方工具栏插入图片、代码和附件"
                else
                    "正文支持 Markdown：## 标题、**粗体**、- 列表、```代码```…\n下方工具栏可以插入图片、视频、附件",
                color = colors.faint, fontSize = 15.sp, lineHeight = 23.sp,
            )
            // The whole TextFieldValue, including cursor and selection, is written back, so the
            // caret position survives recomposition.
            BasicTextField(
                value = bodyState.value,
                onValueChange = remember(bodyState) { { v -> bodyState.value = v } },
                textStyle = TextStyle(color = colors.text, fontSize = 15.sp, lineHeight = 23.sp),
                cursorBrush = SolidColor(colors.accent),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 240.dp),
            )
        }

        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp),
            color = colors.line,
        )

        // 分类（必选）+ AI 推荐分类和标签
        Row(
            Modifier.padding(horizontal = 18.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "分类",
                color = colors.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            )
            Text(" *", color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
            Spacer(Modifier.weight(1f))
            // The lambda reads bodyState.value when it is clicked, not when it is remembered, so
            // the AI always gets the current body text. The button is disabled while aiBusy is
            // set.
            TextButton(
                // AI 处理中禁用，避免重复触发
                onClick = remember(model, bodyState) { { model.aiSuggest(bodyState.value.text) } },
                enabled = !st.aiBusy,
            ) {
                // This is the same value as st within this pass. While the AI request runs, a 14dp
                // spinner takes the icon's place.
                if (state.value.aiBusy) {
                    CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                } else {
                    Icon(
                        Icons.Outlined.AutoAwesome,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = Color(0xFF7C4DFF),
                    )
                }
                Spacer(Modifier.width(4.dp))
                Text("AI 推荐分类和标签", color = Color(0xFF7C4DFF), fontSize = 13.sp)
            }
        }
        FlowRow(
            modifier = Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Null meta yields an empty list, so no category chips are drawn. At most one chip is
            // highlighted when category ids are unique, because each compares its id against the
            // single catId. Tapping a chip sends its id to the model.
            metaState.value?.categories.orEmpty().forEach { c ->
                val selected = c.id == state.value.catId
                Text(
                    c.name,
                    color = if (selected) colors.accent else colors.text,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(if (selected) colors.accentSoft else Color.Transparent)
                        .clickable { model.setCat(c.id) }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
        }
        // 所选分类的说明（非空时显示）
        val catDesc = metaState.value?.categories
            ?.find { it.id == st.catId }?.desc?.takeIf { it.isNotBlank() }
        // catDesc is null when meta is missing, no category matches catId, or the description is
        // blank. In any of those cases no text line is added.
        if (catDesc != null) {
            Text(
                text = catDesc,
                color = colors.faint,
                fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp),
            )
        }

        // 标签：已选标签 + 输入框，下方为联想或常用标签
        Row(
            Modifier.padding(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("标签", color = colors.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text("  最多 5 个，方便别人搜到", color = colors.faint, fontSize = 12.sp)
        }
        FlowRow(
            modifier = Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Each selected tag shows a trailing ×, and tapping anywhere on the chip removes that
            // tag through the model.
            state.value.tags.forEach { t ->
                Text(
                    "#$t  ×", color = colors.accent, fontSize = 12.5.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(colors.accentSoft)
                        .clickable { model.removeTag(t) }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                )
            }
            // Typing only updates tagInputState. In this body a tag is added solely by tapping a
            // suggestion, since pressing enter has no handler here.
            BasicTextField(
                value = tagInputState.value,
                onValueChange = { tagInputState.value = it },
                singleLine = true,
                textStyle = TextStyle(color = colors.text, fontSize = 13.sp),
                cursorBrush = SolidColor(colors.accent),
                modifier = Modifier.padding(vertical = 4.dp),
            )
        }
        // The typed query itself is not used below. It only decides which list is shown and which
        // label is drawn.
        val tagQ = tagInputState.value
        // The filter and take(12) bind to the else branch only. A non-blank query shows every name
        // in tagsState as given. A blank query shows hot tags not already chosen, compared
        // case-insensitively, capped at 12. For example, with tags ["Python"] and hot
        // ["python","linux"], the result is ["linux"].
        val suggestions = if (tagQ.isNotBlank())
            tagsState.value.map { it.name }
        else
            metaState.value?.hot_tags.orEmpty().map { it.name }
                .filter { name -> st.tags.none { it.equals(name, ignoreCase = true) } }
                .take(12)
        // The suggestion row disappears once 5 tags are chosen, matching the "at most 5" hint
        // above. It also disappears when there is nothing to suggest.
        if (suggestions.isNotEmpty() && st.tags.size < 5) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The label mirrors the branch chosen for suggestions: "联想" for query results and
                // "常用" for hot tags.
                Text(
                    if (tagQ.isNotBlank()) "联想" else "常用",
                    color = colors.faint, fontSize = 12.sp,
                    modifier = Modifier.align(Alignment.CenterVertically),
                )
                suggestions.forEach { tName ->
                    Text(
                        "#$tName", color = colors.accent, fontSize = 12.5.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(colors.accentSoft)
                            .clickable(onClick = remember(model, tName) {
                                {
                                    // Adding the tag and then clearing the input means the next
                                    // composition falls back to the hot-tag list. That list now
                                    // excludes the tag just added.
                                    model.addTag(tName)
                                    tagInputState.value = ""
                                }
                            })
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                    )
                }
            }
        }
        // 求助提问的「AI 先给出参考回答」开关：仅 kind=help 且非嵌入模式时显示
        if (st.kind == "help" && embedded.not()) {
            // This row is composed only for help posts outside embedded mode, so share posts and
            // embedded use never show the switch.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Outlined.SmartToy,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color(0xFF7C4DFF),
                )
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    Text("发布后让 AI 先给出参考回答", color = colors.text, fontSize = 14.sp)
                    Text(
                        "AI 回答会标注「仅供参考」，不影响其他人回答",
                        color = colors.faint,
                        fontSize = 12.sp,
                    )
                }
                // The switch is fully driven by st.aiAnswer. It flips only after setAiAnswer
                // updates the state and this composable recomposes.
                Switch(
                    checked = st.aiAnswer,
                    onCheckedChange = remember(model) { { b -> model.setAiAnswer(b) } },
                )
            }
        }

        // 次要操作：保存草稿 + 在网页版中编辑
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The draft saves the current body text passed at click time. The button stays
            // disabled for empty or whitespace-only bodies.
            OutlinedButton(
                onClick = remember(model, bodyState) { { model.saveDraft(bodyState.value.text) } },
                enabled = bodyState.value.text.isNotBlank(),
            ) {
                Text("保存草稿")
            }
            // The lambda is remembered on the state holder rather than on st, so it reads fresh
            // state when clicked. Capturing st would keep the snapshot from the first composition
            // that built it.
            TextButton(
                onClick = remember(nav, state) {
                    {
                        // A positive editingId opens the web editor for that post; otherwise a new
                        // rich post of the current kind opens. For example, editingId 42 gives
                        // "/bbs/p/42/edit/", and 0 with kind help gives
                        // "/bbs/new/?fmt=rich&kind=help".
                        val s = state.value
                        nav.web(
                            if (s.editingId > 0) "/bbs/p/${s.editingId}/edit/"
                            else "/bbs/new/?fmt=rich&kind=${s.kind}"
                        )
                    }
                },
            ) { Text("图片·视频·附件 网页版编辑（功能完整）") }
        }
        // This bottom spacer keeps the action row from ending flush against the scroll edge.
        Spacer(Modifier.height(24.dp))
    }
}

// Closes the discard dialog, then navigates back.
private fun onBackClicked(nav: BbsNav, showDiscard: MutableState<Boolean>) {
    showDiscard.value = false
    nav.back()
}

// ─────────────────────────────────────────
// Toolbar button
// ─────────────────────────────────────────
@Composable
internal fun ToolBtn(icon: ImageVector, label: String, on: Boolean = false, onClick: () -> Unit) {
    // The 44dp button gives a larger touch target around the 22dp icon. label serves as the icon's
    // content description, and on switches the tint between accent and sub.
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
internal fun KindChip(
    label: String,
    icon: ImageVector,
    on: Boolean,
    col: Color,
    onClick: () -> Unit,
) {
    val colors = bbsColors()
    // One shape instance is shared by clip and border, so the outline follows the same rounded
    // corners as the background.
    val shape = RoundedCornerShape(20.dp)
    // Clipping comes before background and clickable, so both the fill and the press ripple stay
    // inside the rounded shape. The unselected chip keeps a transparent 1dp border, so its size
    // does not change when selected.
    Row(
        Modifier
            .clip(shape)
            .background(if (on) col.copy(alpha = if (colors.dark) .25f else .12f) else colors.chip)
            .border(1.dp, if (on) col.copy(alpha = .6f) else Color.Transparent, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When selected, the icon and label both take col and the label turns semibold.
        // Unselected, both fall back to the theme's sub color.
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
internal fun composeStateOf(state: State<BbsComposeState>): BbsComposeState = state.value
/**
 * These getters read .value at call time. Called inside composition, they subscribe the caller to
 * changes just as a direct read would.
 */
internal fun metaOf(state: State<BMeta?>): BMeta? = state.value
internal fun tagInputOf(target: State<String>): String = target.value
internal fun tagText(target: State<String>): String = target.value
/**
 * Each setter replaces the holder's whole value. Assigning to a MutableState schedules
 * recomposition of every reader of that holder.
 */
private fun setTextFieldState(target: MutableState<TextFieldValue>, value: TextFieldValue) {
    target.value = value
}
internal fun setTagInput(target: MutableState<String>, value: String) {
    target.value = value
}
private fun setTagList(target: MutableState<List<BTag>>, value: List<BTag>) {
    target.value = value
}
internal fun setTagText(target: MutableState<String>, value: String) {
    target.value = value
}
internal fun bodyFieldValueOf(target: State<TextFieldValue>): TextFieldValue = target.value
internal fun setPreviewOpen(target: MutableState<Boolean>, value: Boolean) {
    target.value = value
}
