/*
 * Immutable snapshot of the upload screen that OssUploadViewModel rebuilds by copy; uploadProgress
 * and uploadTotal are zero while no batch runs.
 */
package cn.belmedex.mtclab.ui.viewmodel

data class OssUploadUiState(
    val isUploading: Boolean = false,
    val error: String? = null,
    val selectedFolder: String = OssUploadViewModel.OPT_DAILY_CALC,
    val customFolder: String = "",
    val selectedFiles: List<SelectedFile> = emptyList(),
    val uploadProgress: Int = 0,
    val uploadTotal: Int = 0,
    val uploadHistory: List<UploadResult> = emptyList()
)
