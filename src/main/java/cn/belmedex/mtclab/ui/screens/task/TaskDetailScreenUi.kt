package cn.belmedex.mtclab.ui.screens.task

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import cn.belmedex.mtclab.data.model.Task
import cn.belmedex.mtclab.ui.viewmodel.TaskViewModel

private typealias TaskSingletons = ComposableSingletonsTaskDetailScreenKt

/**
 * One task: its fields, editing (title, description, deadline, result), "完成任务" with a result,
 * and delete after a confirmation. A successful delete goes back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TaskDetailScreen(
    taskId: Int,
    onBack: () -> Unit,
    viewModel: TaskViewModel = hiltViewModel(),
) {
    val uiState by viewModel.detailState.collectAsState()

    LaunchedEffect(taskId) { viewModel.loadTaskDetail(taskId) }
    LaunchedEffect(uiState.isDeleted) { if (uiState.isDeleted) onBack() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("任务详情") },
                navigationIcon = { IconButton(onClick = onBack, content = TaskSingletons.backIcon) },
                actions = {
                    if (uiState.task?.canEdit == true) {
                        IconButton(
                            onClick = viewModel::toggleEditMode,
                            enabled = !uiState.isSaving,
                            content = TaskSingletons.editIcon,
                        )
                        IconButton(
                            onClick = viewModel::showDeleteDialog,
                            enabled = !uiState.isSaving,
                            content = TaskSingletons.deleteIcon,
                        )
                    }
                },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            val task = uiState.task
            when {
                uiState.isLoading && task == null -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                task == null -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(uiState.loadError ?: "", color = MaterialTheme.colorScheme.error)
                    Button(onClick = { viewModel.loadTaskDetail(taskId) }, content = TaskSingletons.retryText)
                }
                uiState.isEditing -> TaskEditor(
                    task = task,
                    saving = uiState.isSaving,
                    error = uiState.actionError,
                    onCancel = viewModel::toggleEditMode,
                    onSave = { title, body, end, result -> viewModel.updateTask(task.id, title, body, end, result) },
                )
                else -> TaskView(
                    task = task,
                    saving = uiState.isSaving,
                    error = uiState.actionError,
                    onComplete = { result -> viewModel.completeTask(task.id, result) },
                )
            }
        }
    }

    if (uiState.showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = viewModel::hideDeleteDialog,
            icon = TaskSingletons.deleteDialogIcon,
            title = TaskSingletons.deleteTaskTitle,
            text = TaskSingletons.deleteTaskConfirmText,
            confirmButton = {
                TextButton(onClick = { viewModel.deleteTask(taskId) }, enabled = !uiState.isSaving) {
                    Text("删除", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = viewModel::hideDeleteDialog, content = TaskSingletons.deleteDialogCancelText)
            },
        )
    }
}

@Composable
private fun TaskView(task: Task, saving: Boolean, error: String?, onComplete: (String) -> Unit) {
    var result by rememberSaveable(task.id) { mutableStateOf(task.result ?: "") }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(task.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        Text(
            taskStateLabel(task.state) + (task.endTime?.takeIf { it.isNotBlank() }?.let { "  ·  截止日期：${it.take(10)}" } ?: ""),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(task.body ?: "", style = MaterialTheme.typography.bodyMedium)
        if (task.state == TASK_STATE_DONE) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFDCFCE7)),
                content = TaskSingletons.taskCompletedBanner,
            )
            task.result?.takeIf { it.isNotBlank() }?.let {
                Text("任务结果", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(it, style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            OutlinedTextField(
                value = result,
                onValueChange = { result = it },
                label = TaskSingletons.taskResultLabel,
                minLines = 3,
                modifier = Modifier.fillMaxWidth(),
            )
            Button(
                onClick = { onComplete(result) },
                enabled = !saving,
                modifier = Modifier.fillMaxWidth(),
                content = TaskSingletons.completeTaskButtonContent,
            )
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
private fun TaskEditor(
    task: Task,
    saving: Boolean,
    error: String?,
    onCancel: () -> Unit,
    onSave: (String, String, String, String) -> Unit,
) {
    var title by rememberSaveable(task.id) { mutableStateOf(task.title) }
    var body by rememberSaveable(task.id) { mutableStateOf(task.body ?: "") }
    var endTime by rememberSaveable(task.id) { mutableStateOf(task.endTime?.take(10) ?: "") }
    var result by rememberSaveable(task.id) { mutableStateOf(task.result ?: "") }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        OutlinedTextField(title, { title = it }, label = TaskSingletons.taskTitleLabel, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(body, { body = it }, label = TaskSingletons.taskDescriptionLabel, minLines = 4, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(endTime, { endTime = it }, label = TaskSingletons.dueDateLabel, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(result, { result = it }, label = TaskSingletons.taskResultLabel, minLines = 2, modifier = Modifier.fillMaxWidth())
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = onCancel, enabled = !saving, content = TaskSingletons.editCancelText)
            Button(onClick = { onSave(title, body, endTime, result) }, enabled = !saving) {
                if (saving) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("保存")
            }
        }
    }
}
