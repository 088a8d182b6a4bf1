/*
 * Shows the literature assistant chat for the current conversation. The view model's uiState
 * supplies the message list, the conversation list for the top bar and the sending flag. Messages
 * are shown in a LazyColumn, with a welcome card when the conversation is empty and a searching
 * indicator while a send is pending. A text input at the bottom hands the draft to
 * viewModel.sendMessage. New, switch and delete actions in the top bar go to the view model with
 * conversations given as id-title pairs. A LaunchedEffect scrolls to the last item, and the item
 * count it computes must match what the LazyColumn emits.
 */
package cn.belmedex.mtclab.ui.screens.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import cn.belmedex.mtclab.ui.viewmodel.LitMessage
import cn.belmedex.mtclab.ui.viewmodel.LiteratureAssistantViewModel

private typealias LitSingletons = ComposableSingletonsLiteratureAssistantScreenKt

/**
 * "文献助手": question and answer over the literature knowledge base, in local conversations.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LiteratureAssistantScreen(
    onBack: () -> Unit,
    viewModel: LiteratureAssistantViewModel = hiltViewModel(),
) {
    // uiState is collected as Compose state, so every emission from the view model recomposes the
    // screen, including the title and the message list.
    val uiState by viewModel.uiState.collectAsState()
    // rememberSaveable keeps the draft across configuration changes; it is cleared only after a
    // send.
    var input by rememberSaveable { mutableStateOf("") }
    // The conversation's list is appended in place, so a copy is taken for this composition.
    val messages: List<Any?> = uiState.currentMessages.toList()
    val listState = rememberLazyListState()

    // The keys are the conversation id, the message count and isSending. The scroll restarts on a
    // switch, on each appended message, and when the pending indicator appears or leaves. An edit
    // that keeps the count does not trigger it.
    LaunchedEffect(uiState.currentConversationId, messages.size, uiState.isSending) {
        // Welcome card or messages, plus the pending bubble.
        val count = (if (messages.isEmpty()) 1 else messages.size) + (if (uiState.isSending) 1 else 0)
        // Example: three messages while sending gives count 4, which scrolls to index 3, the
        // searching indicator. An empty conversation that is not sending gives count 1, which
        // scrolls to index 0, the welcome card.
        listState.animateScrollToItem(count - 1)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        uiState.currentConversation?.title ?: "文献助手",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = { IconButton(onClick = onBack, content = LitSingletons.backIcon) },
                actions = {
                    ConversationActions(
                        conversations = uiState.conversations.map { it.id to it.title },
                        currentId = uiState.currentConversationId,
                        onNew = viewModel::newConversation,
                        onSwitch = viewModel::switchConversation,
                        onDelete = viewModel::deleteConversation,
                        newIcon = LitSingletons.newConversationIcon,
                        moreIcon = LitSingletons.moreIcon,
                        deleteIcon = LitSingletons.deleteConversationIcon,
                        deleteCurrentText = LitSingletons.deleteCurrentConversationText,
                        deleteCurrentIcon = LitSingletons.deleteCurrentConversationIcon,
                    )
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).imePadding()) {
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The welcome card is emitted only when there are no messages, so it never shares
                // the list with message items.
                if (messages.isEmpty()) item(content = LitSingletons.welcomeCardItem)
                val itemContent = LitItem(messages)
                // The key lambda casts each element to LitMessage, which throws for an element of
                // any other type. LazyColumn rejects duplicate keys, so message ids must be unique
                // within a conversation.
                items(
                    count = messages.size,
                    key = LitItemKey({ (it as LitMessage).id }, messages),
                    contentType = LitContentType(LitNullContentType, messages),
                ) { index -> itemContent(this, index) }
                // The pending indicator goes after all messages, which is the index the scroll
                // effect targets while sending.
                if (uiState.isSending) item(content = LitSingletons.searchingIndicatorItem)
            }
            // The field is disabled while a send is in flight. onSend passes the current text to
            // sendMessage and clears the field at once, without waiting for the reply.
            ChatInputRow(
                value = input,
                onValueChange = { input = it },
                enabled = !uiState.isSending,
                placeholder = LitSingletons.literatureQuestionPlaceholder,
                onSend = {
                    viewModel.sendMessage(input)
                    input = ""
                },
            )
        }
    }
}

/** One message; the assistant's answer is Markdown, followed by the titles of its sources. */
@Composable
internal fun LitChatBubble(message: LitMessage) =
    AssistantBubble(message.isUser, message.content, message.sources.map { it to null })

/** The introduction shown in an empty conversation. */
@Composable
internal fun LitWelcomeCard() {
    Card(Modifier.fillMaxWidth(), content = LitSingletons.welcomeCardContent)
}
