package cn.belmedex.mtclab.ui.screens.experiment

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import cn.belmedex.mtclab.data.model.Experiment
import cn.belmedex.mtclab.data.model.UserBasic
import cn.belmedex.mtclab.ui.components.LoadingMoreFooter
import cn.belmedex.mtclab.ui.components.nearEnd
import cn.belmedex.mtclab.ui.viewmodel.ExperimentViewModel
import kotlinx.coroutines.flow.filter

/**
 * The experiment list: theme chips, a "我的实验" switch, and paging as the list nears its end.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExperimentListScreen(
    onClickExperiment: (Int) -> Unit,
    onBack: () -> Unit,
    viewModel: ExperimentViewModel = hiltViewModel(),
) {
    val uiState by viewModel.listState.collectAsState()
    val listState = rememberLazyListState()

    // Back from an experiment (edited or replied to there): show the list as the server now holds it.
    LaunchedEffect(Unit) { if (uiState.experiments.isNotEmpty()) viewModel.loadExperiments(refresh = true) }

    LaunchedEffect(listState) {
        listState.nearEnd().filter { it }.collect {
            val s = viewModel.listState.value
            if (!s.isLoading && !s.isLoadingMore && s.hasMore) viewModel.loadExperiments()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("实验") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {
                    FilterChip(
                        selected = uiState.showMyExperiments,
                        onClick = viewModel::toggleMyExperiments,
                        label = { Text("我的实验") },
                    )
                }
                item {
                    FilterChip(
                        selected = !uiState.showMyExperiments && uiState.selectedTheme == null,
                        enabled = !uiState.showMyExperiments,
                        onClick = { viewModel.setSelectedTheme(null) },
                        label = { Text("全部") },
                    )
                }
                items(uiState.themes, key = { it.id }) { theme ->
                    FilterChip(
                        selected = !uiState.showMyExperiments && uiState.selectedTheme == theme.id,
                        enabled = !uiState.showMyExperiments,
                        onClick = { viewModel.setSelectedTheme(theme.id) },
                        label = { Text(theme.name) },
                    )
                }
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                val experiments = uiState.experiments
                when {
                    uiState.isLoading && experiments.isEmpty() -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                    uiState.error != null && experiments.isEmpty() ->
                        Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(uiState.error ?: "", color = MaterialTheme.colorScheme.error)
                            OutlinedButton(onClick = { viewModel.loadExperiments(refresh = true) }) { Text("重试") }
                        }
                    experiments.isEmpty() -> Text(
                        "暂无实验",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.align(Alignment.Center),
                    )
                    else -> LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        items(experiments, key = { it.id }) { experiment ->
                            ExperimentCard(experiment, onClick = { onClickExperiment(experiment.id) })
                        }
                        if (uiState.isLoadingMore) item { LoadingMoreFooter() }
                    }
                }
            }
        }
    }
}

@Composable
private fun ExperimentCard(experiment: Experiment, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                experiment.title,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    listOfNotNull(experimentAuthor(experiment), experiment.themeName ?: experiment.theme?.name)
                        .filter { it.isNotBlank() }
                        .joinToString(" · "),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    "${experiment.created.take(10)}  附件 ${experiment.fileCount} · 评论 ${experiment.commentCount}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

internal fun experimentAuthor(experiment: Experiment): String? =
    experiment.authorName ?: experiment.author?.let(::userName)

internal fun userName(user: UserBasic): String = user.displayName?.takeIf { it.isNotBlank() } ?: user.username
