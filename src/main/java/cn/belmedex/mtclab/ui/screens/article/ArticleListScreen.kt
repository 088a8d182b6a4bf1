/*
 * Shows a searchable, column-filtered, paged list of articles from ArticleViewModel.listState. The
 * search field and the column chips write into the view model, and the screen renders whatever
 * state comes back. A LaunchedEffect listens to nearEnd on the list's scroll state and asks for
 * the next page only when no load is running and more pages exist. The body picks a spinner, an
 * error with retry, an empty message or the LazyColumn, with a footer while a further page loads.
 * Each ArticleCard reports its article id through onClickArticle.
 */
package cn.belmedex.mtclab.ui.screens.article

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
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
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import cn.belmedex.mtclab.data.model.Article
import cn.belmedex.mtclab.ui.components.LoadingMoreFooter
import cn.belmedex.mtclab.ui.components.nearEnd
import cn.belmedex.mtclab.ui.viewmodel.ArticleViewModel
import kotlinx.coroutines.flow.filter

/**
 * The article list: search, column chips, and paging as the list nears its end.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ArticleListScreen(
    onClickArticle: (Int) -> Unit,
    onBack: () -> Unit,
    viewModel: ArticleViewModel = hiltViewModel(),
) {
    val uiState by viewModel.listState.collectAsState()
    val listState = rememberLazyListState()

    // The effect is keyed on the remembered list state, so one collector lives as long as the
    // screen. filter keeps only the true values emitted by nearEnd.
    LaunchedEffect(listState) {
        listState.nearEnd().filter { it }.collect {
            // State is read from the view model when the value arrives. The guard stops a second
            // request while the first load or a further page is in flight, and after the last
            // page.
            val s = viewModel.listState.value
            if (!s.isLoadingMore && !s.isLoading && s.hasMore) viewModel.loadArticles()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("文章") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Typing only updates the query in the view model. A search runs on the keyboard's
            // search action or when the field is cleared.
            OutlinedTextField(
                value = uiState.searchQuery,
                onValueChange = viewModel::setSearchQuery,
                placeholder = { Text("搜索文章") },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                trailingIcon = if (uiState.searchQuery.isNotEmpty()) {
                    {
                        // Clearing resets the query and searches at once, so the unfiltered list
                        // returns without pressing search.
                        IconButton(onClick = { viewModel.setSearchQuery(""); viewModel.search() }) {
                            Icon(Icons.Filled.Clear, contentDescription = "清除")
                        }
                    }
                } else null,
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { viewModel.search() }),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            )
            // The chip row appears only once columns are known. The leading 全部 chip is selected
            // while no column is chosen and passes null to clear the filter.
            if (uiState.columns.isNotEmpty()) {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    item {
                        FilterChip(
                            selected = uiState.selectedColumn == null,
                            onClick = { viewModel.setSelectedColumn(null) },
                            label = { Text("全部") },
                        )
                    }
                    // Chips are keyed by column id, and only the chip whose id equals
                    // selectedColumn is highlighted.
                    items(uiState.columns, key = { it.id }) { column ->
                        FilterChip(
                            selected = uiState.selectedColumn == column.id,
                            onClick = { viewModel.setSelectedColumn(column.id) },
                            label = { Text(column.title) },
                        )
                    }
                }
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                val articles = uiState.articles
                when {
                    // The order of these branches matters: the spinner and the error show only
                    // when no articles are loaded, so a running or failed reload that already has
                    // articles keeps the list. Example: loading with 20 articles shown falls
                    // through to the list; loading with none shows the spinner.
                    uiState.isLoading && articles.isEmpty() -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                    uiState.error != null && articles.isEmpty() ->
                        Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(uiState.error ?: "", color = MaterialTheme.colorScheme.error)
                            // Retry asks for a refresh rather than the next page.
                            OutlinedButton(onClick = { viewModel.loadArticles(refresh = true) }) { Text("重试") }
                        }
                    // This branch is reached when the list is empty, no error is set and the first
                    // load is not running.
                    articles.isEmpty() -> Text(
                        "暂无文章",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.align(Alignment.Center),
                    )
                    else -> LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Items are keyed by article id, so item state follows each article when
                        // pages are appended. LazyColumn throws if the same id appears twice.
                        items(articles, key = { it.id }) { article ->
                            ArticleCard(article, onClick = { onClickArticle(article.id) })
                        }
                        // The footer sits after the last article while a further page loads.
                        if (uiState.isLoadingMore) item { LoadingMoreFooter() }
                    }
                }
            }
        }
    }
}

@Composable
private fun ArticleCard(article: Article, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Read articles use normal weight and unread ones semibold; titles are cut to two
            // lines.
            Text(
                article.title,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = if (article.isRead) FontWeight.Normal else FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The excerpt line is left out when the excerpt is null, empty or only whitespace.
            article.excerpt?.takeIf { it.isNotBlank() }?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives author and column the leftover width, so the date and counts
                // keep their natural width at the right end.
                Text(
                    listOfNotNull(article.authorName, article.columnName).joinToString(" · "),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.size(8.dp))
                // created.take(10) keeps the first ten characters, or the whole string if shorter,
                // ahead of the view and like counts.
                Text(
                    "${article.created.take(10)}  阅读 ${article.totalViews} · 赞 ${article.likes}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
