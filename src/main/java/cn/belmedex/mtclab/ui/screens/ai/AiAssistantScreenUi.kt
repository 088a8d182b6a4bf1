/*
 * Lays out the assistant's chat: a top bar with the conversation title and conversation actions, a
 * scrolling list of messages, and an input row at the foot. State flows one way from the view
 * model's uiState into the layout, and every user action goes back through newConversation,
 * switchConversation, deleteConversation or sendMessage. The list adds a welcome card when the
 * conversation is empty and a thinking bubble while isSending is true, and an effect keeps it
 * scrolled to the last row. ChatInputRow, AssistantBubble and ConversationActions take plain
 * values, callbacks and composable slots rather than view-model types, so they can be shared.
 */
package cn.belmedex.mtclab.ui.screens.ai

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import cn.belmedex.mtclab.data.api.AiSource
import cn.belmedex.mtclab.ui.components.MarkdownText
import cn.belmedex.mtclab.ui.viewmodel.AiAssistantViewModel
import cn.belmedex.mtclab.ui.viewmodel.ChatMessage

/**
 * Short name for the holder of the fixed composable pieces used below: icons, labels and list item
 * contents.
 */
private typealias AiSingletons = ComposableSingletonsAiAssistantScreenKt

/**
 * "AI 学习助手": question and answer over the lab's articles, in local conversations. A cited
 * source that names an article opens it through [onClickArticle].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AiAssistantScreen(
    onBack: () -> Unit,
    onClickArticle: (Int) -> Unit,
    viewModel: AiAssistantViewModel = hiltViewModel(),
) {
    // collectAsState makes every uiState field read below recompose the screen when it changes.
    val uiState by viewModel.uiState.collectAsState()
    // rememberSaveable keeps a half-typed question across configuration changes such as rotation.
    var input by rememberSaveable { mutableStateOf("") }
    // The conversation's list is appended in place, so a copy is taken for this composition.
    val messages: List<Any?> = uiState.currentMessages.toList()
    val listState = rememberLazyListState()

    // The effect is keyed on the conversation, the message count and the sending flag, so the list
    // scrolls after a switch, a new message, or the start or end of a pending reply.
    LaunchedEffect(uiState.currentConversationId, messages.size, uiState.isSending) {
        // Welcome card or messages, plus the pending bubble.
        val count = (if (messages.isEmpty()) 1 else messages.size) + (if (uiState.isSending) 1 else 0)
        // count equals the rows the LazyColumn shows, so count - 1 is the last one. Example: 3
        // messages while sending give 4 rows and scroll to index 3; an empty conversation that is
        // not sending gives 1 row, the welcome card at index 0.
        listState.animateScrollToItem(count - 1)
    }

    // The title falls back to AI 学习助手 when there is no current conversation, and long titles are
    // cut to one line.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        uiState.currentConversation?.title ?: "AI 学习助手",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = { IconButton(onClick = onBack, content = AiSingletons.backIcon) },
                actions = {
                    ConversationActions(
                        conversations = uiState.conversations.map { it.id to it.title },
                        currentId = uiState.currentConversationId,
                        onNew = viewModel::newConversation,
                        onSwitch = viewModel::switchConversation,
                        onDelete = viewModel::deleteConversation,
                        newIcon = AiSingletons.newConversationIcon,
                        moreIcon = AiSingletons.moreIcon,
                        deleteIcon = AiSingletons.deleteConversationIcon,
                        deleteCurrentText = AiSingletons.deleteCurrentConversationText,
                        deleteCurrentIcon = AiSingletons.deleteCurrentConversationIcon,
                    )
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).imePadding()) {
            val onNavigate = onClickArticle
            // Row order must match the count in the scroll effect: welcome card only when empty,
            // then the messages, then the thinking bubble.
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (messages.isEmpty()) item(content = AiSingletons.welcomeCardItem)
                val itemContent = AiChatItem(messages, onNavigate)
                // Rows are keyed by message id, so a message keeps its item state as others
                // arrive; each element of messages must be a ChatMessage for the key's cast.
                items(
                    count = messages.size,
                    key = AiItemKey({ (it as ChatMessage).id }, messages),
                    contentType = AiContentType(AiNullContentType, messages),
                ) { index -> itemContent(this, index) }
                if (uiState.isSending) item(content = AiSingletons.typingIndicatorItem)
            }
            // The input row shares the imePadding column with the list, so it rises with the
            // keyboard; the field is cleared right after its text is handed to sendMessage.
            ChatInputRow(
                value = input,
                onValueChange = { input = it },
                enabled = !uiState.isSending,
                placeholder = AiSingletons.questionPlaceholder,
                onSend = {
                    viewModel.sendMessage(input)
                    input = ""
                },
            )
        }
    }
}

/** The text field and send button at the foot of both assistant screens. */
@Composable
internal fun ChatInputRow(
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    placeholder: @Composable () -> Unit,
    onSend: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            placeholder = placeholder,
            maxLines = 4,
            modifier = Modifier.weight(1f),
        )
        // Sending needs both enabled and non-blank text, so whitespace alone cannot be sent; the
        // field itself stays editable while a reply is pending.
        IconButton(onClick = onSend, enabled = enabled && value.isNotBlank()) {
            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "发送")
        }
    }
}

/**
 * One message: the user's on the right in the primary colour, the assistant's on the left as
 * Markdown with its cited sources underneath.
 */
@Composable
internal fun ChatBubble(message: ChatMessage, onSourceClick: (AiSource) -> Unit) =
    AssistantBubble(message.isUser, message.content,
        message.sources.map { s -> s.title to s.articleId?.let { { onSourceClick(s) } } })

/**
 * Both assistants' message bubble. [sources] are titles, each with what tapping it does (null: a
 * plain line).
 */
@Composable
internal fun AssistantBubble(isUser: Boolean, content: String, sources: List<Pair<String, (() -> Unit)?>>) {
    // isUser decides side, colour and rendering together: user text is plain, assistant text goes
    // through MarkdownText.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
    ) {
        // Bubbles are capped at 320dp wide whatever the screen width.
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = if (isUser) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
            modifier = Modifier.widthIn(max = 320.dp),
        ) {
            Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
                if (isUser) {
                    Text(content, color = MaterialTheme.colorScheme.onPrimary)
                } else {
                    MarkdownText(content, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The 参考来源 header appears only when there is at least one source.
                if (sources.isNotEmpty()) {
                    Text(
                        "参考来源",
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
                    )
                    // A source whose action is null is shown in the muted colour with its
                    // clickable disabled; ChatBubble passes null for sources without an articleId.
                    sources.forEach { (title, onClick) ->
                        Text(
                            "• $title",
                            style = MaterialTheme.typography.bodySmall,
                            color = if (onClick != null) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier
                                .clickable(enabled = onClick != null) { onClick?.invoke() }
                                .padding(vertical = 2.dp),
                        )
                    }
                }
            }
        }
    }
}

/** The introduction shown in an empty conversation. */
@Composable
internal fun WelcomeCard() {
    Card(Modifier.fillMaxWidth(), content = AiSingletons.welcomeCardContent)
}

/** The "AI 思考中..." bubble shown while a reply is pending. */
@Composable
internal fun TypingIndicator() {
    Surface(
        modifier = Modifier.padding(start = 4.dp),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        content = AiSingletons.thinkingIndicatorContent,
    )
}

/**
 * Both assistants' top-bar actions: 新建对话, and 更多 listing the [conversations] (id to title;
 * tapping one switches to it, its icon deletes it) with 删除当前对话 below. The icons and labels
 * are each screen's own pieces.
 */
@Composable
internal fun ConversationActions(
    conversations: List<Pair<String, String>>,
    currentId: String,
    onNew: () -> Unit,
    onSwitch: (String) -> Unit,
    onDelete: (String) -> Unit,
    newIcon: @Composable () -> Unit,
    moreIcon: @Composable () -> Unit,
    deleteIcon: @Composable () -> Unit,
    deleteCurrentText: @Composable () -> Unit,
    deleteCurrentIcon: @Composable () -> Unit,
) {
    // remember, not rememberSaveable, so the menu comes back closed after a configuration change.
    var menuOpen by remember { mutableStateOf(false) }
    // New conversation is a direct button, outside the menu.
    IconButton(onClick = onNew, content = newIcon)
    // The Box anchors the DropdownMenu to the more button.
    Box {
        IconButton(onClick = { menuOpen = true }, content = moreIcon)
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            // The current conversation's title is bold. Tapping a row switches and closes the
            // menu, while its trailing icon only deletes, leaving the menu open.
            conversations.forEach { (id, title) ->
                DropdownMenuItem(
                    text = {
                        Text(
                            title,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            fontWeight = if (id == currentId) FontWeight.SemiBold else null,
                        )
                    },
                    onClick = {
                        onSwitch(id)
                        menuOpen = false
                    },
                    trailingIcon = { IconButton(onClick = { onDelete(id) }, content = deleteIcon) },
                )
            }
            HorizontalDivider()
            // Deletes whichever conversation is current at tap time, then closes the menu.
            DropdownMenuItem(
                text = deleteCurrentText,
                leadingIcon = deleteCurrentIcon,
                onClick = {
                    onDelete(currentId)
                    menuOpen = false
                },
            )
        }
    }
}
