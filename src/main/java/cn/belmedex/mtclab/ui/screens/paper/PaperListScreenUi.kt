/*
 * Shows a searchable, filterable and paged list of papers, plus the card for a single paper.
 * PaperListScreen reads one list state from PaperViewModel and sends every user action back to it:
 * query edits, searches, filter clears, retries and next-page requests. The view model owns the
 * papers, the flags and the filters. Three effects drive loading: one applies the author or
 * journal filter from the arguments or does a fresh load, one reloads when the caller raises
 * refresh, and one watches the scroll position for paging. PaperCard keeps no state and reports
 * taps through its three callbacks.
 */
package cn.belmedex.mtclab.ui.screens.paper

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import cn.belmedex.mtclab.data.model.Paper
import cn.belmedex.mtclab.ui.components.nearEnd
import cn.belmedex.mtclab.ui.viewmodel.PaperViewModel

private typealias PaperSingletons = ComposableSingletonsPaperListScreenKt

/**
 * The paper library ("论文库"): search, filter by author or journal (from the arguments or by
 * tapping a card's author or journal), paging, and a button to add a paper. [refresh] asks for a
 * reload after a detail or edit screen changed something; [onRefreshConsumed] clears that request.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaperListScreen(
    onBack: () -> Unit,
    onOpenPaper: (Int) -> Unit,
    onCreatePaper: () -> Unit,
    authorId: Int? = null,
    authorName: String? = null,
    journal: String? = null,
    refresh: Boolean = false,
    onRefreshConsumed: () -> Unit = {},
    viewModel: PaperViewModel = hiltViewModel(),
) {
    // The State holder is kept apart from its value because the paging collector below needs the
    // holder, while uiState is only the snapshot for this composition.
    val uiStateHolder = viewModel.listState.collectAsState()
    val uiState = uiStateHolder.value
    val listState = rememberLazyListState()

    // Reruns whenever any of the three arguments changes. An author id takes priority over a
    // journal, so authorId 5 with journal "X" sets only the author filter; with neither,
    // loadPapers(refresh = true) runs instead.
    LaunchedEffect(authorId, authorName, journal) {
        when {
            authorId != null -> viewModel.setAuthorFilter(authorId, authorName)
            journal != null -> viewModel.setJournalFilter(journal)
            else -> viewModel.loadPapers(refresh = true)
        }
    }
    // Keyed on the flag, so it runs each time refresh turns true. onRefreshConsumed comes after
    // the reload is requested so the caller can reset the flag; if the caller never sets it back
    // to false, no later reload fires from here.
    LaunchedEffect(refresh) {
        if (refresh) {
            viewModel.loadPapers(refresh = true)
            onRefreshConsumed()
        }
    }
    // Near the end of the list, ask for the next page.
    LaunchedEffect(listState) {
        // The effect is keyed only on listState, so it starts once. Passing the State holder
        // rather than the uiState snapshot means values read from it are current, not frozen at
        // the first composition.
        listState.nearEnd().collect(PaperListLoadMoreCollector(viewModel, uiStateHolder))
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("论文库") },
                navigationIcon = { IconButton(onClick = onBack, content = PaperSingletons.backIcon) },
                actions = { IconButton(onClick = onCreatePaper, content = PaperSingletons.addPaperIcon) },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Typing only updates searchQuery. A search runs only on the keyboard's search
                // action, the Search button or the clear icon.
                OutlinedTextField(
                    value = uiState.searchQuery,
                    onValueChange = viewModel::setSearchQuery,
                    placeholder = PaperSingletons.searchPlaceholder,
                    leadingIcon = PaperSingletons.searchIcon,
                    trailingIcon = if (uiState.searchQuery.isNotEmpty()) {
                        {
                            // Clearing sets the query to empty and then searches, so the list
                            // reloads without the old text. The icon is absent while the query is
                            // already empty.
                            IconButton(
                                onClick = { viewModel.setSearchQuery(""); viewModel.search() },
                                content = PaperSingletons.clearSearchIcon,
                            )
                        }
                    } else null,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { viewModel.search() }),
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                Button(onClick = viewModel::search, content = PaperSingletons.searchButtonText)
            }
            // The chip row exists only while an author or journal filter is set.
            if (uiState.authorFilter != null || uiState.journalFilter != null) {
                FlowRow(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // This chip's onClick is empty, so it only labels the filter. A null
                    // authorFilterName shows as an empty label.
                    if (uiState.authorFilter != null) {
                        AssistChip(
                            onClick = {},
                            label = { Text(uiState.authorFilterName ?: "") },
                            leadingIcon = PaperSingletons.authorFilterIcon,
                        )
                    }
                    uiState.journalFilter?.let { j ->
                        AssistChip(
                            onClick = {},
                            label = { Text(j, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                            leadingIcon = PaperSingletons.journalFilterIcon,
                        )
                    }
                    // The clear chip is the only chip that acts; it calls clearFilters.
                    AssistChip(
                        onClick = viewModel::clearFilters,
                        label = PaperSingletons.clearFilterText,
                        leadingIcon = PaperSingletons.clearFilterIcon,
                    )
                }
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                val papers = uiState.papers
                // Branch order matters. The spinner, error and empty views appear only while
                // papers is empty, so a reload or failure with papers already shown keeps the list
                // visible. Example: isLoading true with 20 papers shows the list, not the spinner.
                when {
                    uiState.isLoading && papers.isEmpty() ->
                        CircularProgressIndicator(Modifier.align(Alignment.Center))
                    uiState.errorMessage != null && papers.isEmpty() ->
                        Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(uiState.errorMessage ?: "", color = MaterialTheme.colorScheme.error)
                            // Retry does a fresh load through the same loadPapers(refresh = true)
                            // call as the unfiltered start.
                            OutlinedButton(onClick = { viewModel.loadPapers(refresh = true) }) { Text("重试") }
                        }
                    papers.isEmpty() ->
                        Text(
                            "暂无论文",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.align(Alignment.Center),
                        )
                    else -> LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // The row content is built once per LazyColumn content pass and is then
                        // called with the item scope and index for each row.
                        val itemContent = PaperListItemContent(papers, onOpenPaper, viewModel)
                        // Items are keyed by Paper.id, so rows are tracked by paper rather than by
                        // index as pages are appended.
                        items(
                            count = papers.size,
                            key = PaperListItemKey({ (it as Paper).id }, papers),
                            contentType = PaperListContentType(PaperListNullKey, papers),
                        ) { index -> itemContent(this, index) }
                        // The footer is a loading row while the next page loads, a no-more row
                        // once hasMore is false, and nothing in between.
                        if (uiState.isLoadingMore) item(content = PaperSingletons.loadingMoreFooter)
                        else if (!uiState.hasMore) item(content = PaperSingletons.noMoreText)
                    }
                }
            }
        }
    }
}

/**
 * One paper in the list. The author name and the journal are separate tap targets that filter the
 * list by them.
 */
@Composable
internal fun PaperCard(
    paper: Paper,
    onClick: () -> Unit,
    onAuthorClick: () -> Unit,
    onJournalClick: () -> Unit,
) {
    // The whole card opens the paper. Taps on the author text or the journal row go to their own
    // clickable handlers instead.
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                paper.title,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    paper.authorName,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.clickable(onClick = onAuthorClick),
                )
                // The weighted spacer pushes the publication date to the end of the row.
                Spacer(Modifier.weight(1f))
                Text(
                    paper.pubDateDisplay,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The journal row is left out for blank journals, so a blank journal leaves no empty
            // tap target.
            if (paper.journal.isNotBlank()) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.clickable(onClick = onJournalClick),
                ) {
                    PaperSingletons.journalIcon()
                    Spacer(Modifier.width(4.dp))
                    Text(
                        paper.journal,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
