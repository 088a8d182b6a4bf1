package cn.belmedex.mtclab.ui.screens.paper

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import cn.belmedex.mtclab.ui.viewmodel.PaperViewModel

/**
 * One paper: its fields, the PDF link, and for papers the user may edit, edit and delete (with a
 * confirmation). Tapping the author opens the list filtered by that author. A successful delete
 * goes back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaperDetailScreen(
    paperId: Int,
    onBack: () -> Unit,
    onEdit: (Int) -> Unit,
    onOpenAuthor: (Int, String) -> Unit,
    viewModel: PaperViewModel = hiltViewModel(),
) {
    val uiState by viewModel.detailState.collectAsState()
    var confirmDelete by remember { mutableStateOf(false) }
    val uriHandler = LocalUriHandler.current

    // Runs again each time the screen comes back into view, so edits show up.
    LaunchedEffect(paperId) { viewModel.loadPaperDetail(paperId) }
    LaunchedEffect(uiState.deleted) { if (uiState.deleted) onBack() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("论文详情") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                },
                actions = {
                    if (uiState.paper?.canEdit == true) {
                        IconButton(onClick = { onEdit(paperId) }) { Icon(Icons.Outlined.Edit, contentDescription = "编辑") }
                        IconButton(onClick = { confirmDelete = true }, enabled = !uiState.isDeleting) {
                            Icon(Icons.Outlined.Delete, contentDescription = "删除")
                        }
                    }
                },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            val paper = uiState.paper
            when {
                uiState.isLoading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                paper == null -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(uiState.errorMessage ?: "", color = MaterialTheme.colorScheme.error)
                    OutlinedButton(onClick = { viewModel.loadPaperDetail(paperId) }) { Text("重试") }
                }
                else -> Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(paper.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                    Text(
                        paper.authorName,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.clickable { onOpenAuthor(paper.authorId, paper.authorName) },
                    )
                    PaperField("期刊", paper.journal)
                    PaperField("DOI", paper.doi)
                    PaperField("发表日期", paper.pubDateDisplay)
                    if (paper.link.isNotBlank()) {
                        Text("PDF", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(
                            paper.link.substringAfterLast('/'),
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.clickable { runCatching { uriHandler.openUri(paper.link) } },
                        )
                    }
                    HorizontalDivider()
                    Text(paper.body ?: "", style = MaterialTheme.typography.bodyMedium)
                    uiState.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
        }
    }

    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("删除论文") },
            text = { Text("确定要删除这篇论文吗？") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    viewModel.deletePaper(paperId)
                }) { Text("删除", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("取消") } },
        )
    }
}

@Composable
private fun PaperField(label: String, value: String) {
    if (value.isBlank()) return
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}
