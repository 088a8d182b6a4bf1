/*
 * Holds the upload screen's state in one StateFlow and uploads the chosen files one at a time
 * through MainRepository.uploadToOss. The setters each replace one field of OssUploadUiState by
 * copy. uploadFiles captures the folder and file list, then, in a viewModelScope coroutine, sends
 * each file's bytes as a multipart part. Each success is appended to uploadHistory and each
 * failure is kept as a message. After the loop, the selection is cleared and the messages are
 * joined into error, while getAllUploadUrls reads the accumulated history.
 */
package cn.belmedex.mtclab.ui.viewmodel

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cn.belmedex.mtclab.data.repository.MainRepository
import cn.belmedex.mtclab.util.Resource

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

@HiltViewModel
class OssUploadViewModel @Inject constructor(
    private val mainRepository: MainRepository
) : ViewModel() {

    companion object {
        const val OPT_CUSTOM = "自定义路径"
        const val OPT_DAILY_CALC = "日常计算"
    }

    private val _uiState = MutableStateFlow(OssUploadUiState())
    val uiState: StateFlow<OssUploadUiState> = _uiState.asStateFlow()

    /**
     * The first entry matches OPT_DAILY_CALC, the initial selection, and the last matches
     * OPT_CUSTOM, which makes uploadFiles use customFolder instead.
     */
    val folderOptions = listOf(
        "日常计算", "文献分享", "视频学习",
        "实验材料", "创新创业", "毕业相关", "自定义路径"
    )

    fun selectFolder(folder: String) {
        _uiState.value = _uiState.value.copy(selectedFolder = folder)
    }

    fun setCustomFolder(folder: String) {
        _uiState.value = _uiState.value.copy(customFolder = folder)
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    fun setSelectedFiles(files: List<SelectedFile>) {
        _uiState.value = _uiState.value.copy(selectedFiles = files)
    }

    fun removeSelectedFile(index: Int) {
        val files = _uiState.value.selectedFiles.toMutableList()
        // An out-of-range index is ignored and leaves the state untouched, so a stale index from
        // the UI does not throw.
        if (index in files.indices) {
            files.removeAt(index)
            _uiState.value = _uiState.value.copy(selectedFiles = files)
        }
    }

    fun clearSelectedFiles() {
        _uiState.value = _uiState.value.copy(selectedFiles = emptyList())
    }

    fun uploadFiles(context: Context) {
        // The folder and files are captured before launch, so edits made while the upload runs do
        // not change this batch.
        val state = _uiState.value
        if (state.selectedFiles.isEmpty()) return

        // A blank custom path falls back to the default "uploads" folder
        val folder = if (state.selectedFolder == OPT_CUSTOM)
            state.customFolder.ifBlank { "uploads" }
        else state.selectedFolder

        val files = state.selectedFiles.toList()
        val totalFiles = files.size

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isUploading = true,
                error = null,
                uploadProgress = 0,
                uploadTotal = totalFiles
            )

            val errors = mutableListOf<String>()

            // Files are sent one after another, and uploadProgress is the 1-based index of the
            // current file, e.g. 2 with uploadTotal 3 while the second file uploads.
            files.forEachIndexed { index, file ->
                _uiState.value = _uiState.value.copy(uploadProgress = index + 1)
                try {
                    val contentResolver = context.contentResolver
                    val inputStream = contentResolver.openInputStream(file.uri)
                    if (inputStream == null) {
                        errors.add("${file.name}: 无法读取")
                        // return@forEachIndexed skips to the next file, and this failure still
                        // appears in the final error.
                        return@forEachIndexed
                    }
                    val mime = contentResolver.getType(file.uri) ?: "application/octet-stream"
                    // use closes the stream once the whole file has been read into memory.
                    val bytes = inputStream.use { it.readBytes() }

                    val requestBody = bytes.toRequestBody(mime.toMediaTypeOrNull())
                    val part = MultipartBody.Part.createFormData("file", file.name, requestBody)

                    when (val result = mainRepository.uploadToOss(part, folder)) {
                        is Resource.Success -> {
                            val resp = result.data!!
                            // History is re-read from the current state and grows across batches,
                            // and nothing here clears it.
                            val newHistory = _uiState.value.uploadHistory + UploadResult(
                                filename = resp.filename,
                                url = resp.url,
                                size = resp.size
                            )
                            _uiState.value = _uiState.value.copy(uploadHistory = newHistory)
                        }
                        is Resource.Error -> errors.add("${file.name}: ${result.message}")
                        is Resource.Loading -> {}
                    }
                } catch (e: Exception) {
                    errors.add("${file.name}: ${e.message ?: "异常"}")
                }
            }

            // Runs once after all files, whether or not any failed; e.g. two failures give a
            // two-line error.
            _uiState.value = _uiState.value.copy(
                isUploading = false,
                selectedFiles = emptyList(),
                uploadProgress = 0,
                uploadTotal = 0,
                error = if (errors.isNotEmpty()) errors.joinToString("\n") else null
            )
        }
    }

    /**
     * Gives one URL per line in upload order, or an empty string when nothing has been uploaded.
     */
    fun getAllUploadUrls(): String {
        return _uiState.value.uploadHistory.joinToString("\n") { it.url }
    }
}
