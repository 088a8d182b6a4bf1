/*
 * Backs the paper list, detail and edit screens with three separate state flows, each updated by
 * copying its current value so that untouched fields survive. List loading is paged: the search
 * text and filters are set first, and a refresh resets the page counter and cancels any running
 * load before fetching again. Detail loads and deletes, edit-form population, metadata lookup, PDF
 * upload and create-or-update submission all run in viewModelScope and report through flags and
 * errorMessage. consumeError clears the message on all three states at once.
 */
package cn.belmedex.mtclab.ui.viewmodel

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.belmedex.mtclab.data.model.Paper
import cn.belmedex.mtclab.data.repository.MainRepository
import cn.belmedex.mtclab.util.Resource
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

@HiltViewModel
class PaperViewModel @Inject constructor(
    private val mainRepository: MainRepository,
) : ViewModel() {

    private val _listState = MutableStateFlow(PaperListUiState())
    val listState: StateFlow<PaperListUiState> = _listState.asStateFlow()

    private val _detailState = MutableStateFlow(PaperDetailUiState())
    val detailState: StateFlow<PaperDetailUiState> = _detailState.asStateFlow()

    private val _editState = MutableStateFlow(PaperEditUiState())
    val editState: StateFlow<PaperEditUiState> = _editState.asStateFlow()

    /**
     * Holds the most recent list load so that a refresh can cancel it before a stale page lands on
     * top of the new results.
     */
    private var listJob: Job? = null

    /**
     * A non-refresh call fetches the next page and appends it. A refresh first resets the page to
     * 1, so the snapshot taken below sees currentPage 1.
     */
    fun loadPapers(refresh: Boolean = false) {
        if (refresh) {
            listJob?.cancel()
            _listState.value = _listState.value.copy(currentPage = 1, hasMore = true)
        }

        val s = _listState.value
        // When the last page came back short, further load-more calls stop here. A refresh always
        // proceeds because hasMore was just set back to true.
        if (!s.hasMore && !refresh) return

        listJob = viewModelScope.launch {
            val page = if (refresh) 1 else s.currentPage
            // A refresh or the first page shows the full-screen loading flag. Later pages show
            // only the load-more flag.
            _listState.value = _listState.value.copy(
                isLoading = s.currentPage == 1 || refresh,
                isLoadingMore = s.currentPage > 1 && !refresh,
                errorMessage = null,
            )

            when (val result = mainRepository.getPapers(
                page = page,
                search = s.searchQuery.ifBlank { null },
                authorId = s.authorFilter,
                journal = s.journalFilter,
            )) {
                is Resource.Success -> {
                    val newPapers = result.data ?: emptyList()
                    // The new items are appended to the list from the snapshot taken before the
                    // launch. Page 1 replaces the list instead.
                    val updatedList = if (refresh || page == 1) newPapers else s.papers + newPapers
                    // The counter moves one past the page that was fetched. For example, fetching
                    // page 3 leaves currentPage at 4. A refresh always leaves it at 2.
                    _listState.value = _listState.value.copy(
                        isLoading = false,
                        isLoadingMore = false,
                        papers = updatedList,
                        currentPage = if (refresh) 2 else page + 1,
                        hasMore = newPapers.size >= 20,
                    )
                }
                is Resource.Error -> {
                    _listState.value = _listState.value.copy(
                        isLoading = false,
                        isLoadingMore = false,
                        errorMessage = result.message,
                    )
                }
                is Resource.Loading -> Unit
            }
        }
    }

    fun setSearchQuery(query: String) {
        _listState.value = _listState.value.copy(searchQuery = query)
    }

    fun search() { loadPapers(refresh = true) }

    /**
     * Choosing an author also drops any journal filter, so the two filters are not combined
     * through this path. The list then reloads from page 1.
     */
    fun setAuthorFilter(authorId: Int?, authorName: String?) {
        _listState.value = _listState.value.copy(
            authorFilter = authorId,
            authorFilterName = authorName,
            journalFilter = null,
        )
        loadPapers(refresh = true)
    }

    fun setJournalFilter(journal: String?) {
        _listState.value = _listState.value.copy(journalFilter = journal)
        loadPapers(refresh = true)
    }

    fun clearFilters() {
        _listState.value = _listState.value.copy(
            authorFilter = null,
            authorFilterName = null,
            journalFilter = null,
        )
        loadPapers(refresh = true)
    }

    // ==================== Detail ====================

    fun loadPaperDetail(id: Int) {
        viewModelScope.launch {
            // The whole detail state is replaced rather than copied, so isDeleting, deleted and
            // any old error from a previous paper are cleared.
            _detailState.value = PaperDetailUiState(isLoading = true)
            when (val result = mainRepository.getPaper(id)) {
                is Resource.Success -> {
                    // Only the paper is set here, so every other field falls back to the defaults
                    // of PaperDetailUiState.
                    _detailState.value = PaperDetailUiState(paper = result.data)
                }
                is Resource.Error -> {
                    _detailState.value = PaperDetailUiState(isLoading = false, errorMessage = result.message)
                }
                is Resource.Loading -> Unit
            }
        }
    }

    fun deletePaper(id: Int) {
        viewModelScope.launch {
            // The deleted flag is raised only on success, for the screen to react to. On failure
            // the paper stays shown along with the error.
            _detailState.value = _detailState.value.copy(isDeleting = true)
            when (val result = mainRepository.deletePaper(id)) {
                is Resource.Success -> {
                    _detailState.value = _detailState.value.copy(isDeleting = false, deleted = true)
                }
                is Resource.Error -> {
                    _detailState.value = _detailState.value.copy(isDeleting = false, errorMessage = result.message)
                }
                is Resource.Loading -> Unit
            }
        }
    }

    // ==================== Edit ====================

    fun initEdit(paper: Paper?) {
        // Passing null clears the form, for example when creating a new paper.
        if (paper == null) {
            _editState.value = PaperEditUiState()
            return
        }
        // The form is filled only while initialMode is still set. Repeated calls therefore leave
        // the user's edits in place until resetEditState restores the default.
        if (!_editState.value.initialMode) return
        _editState.value = PaperEditUiState(
            title = paper.title,
            doi = paper.doi,
            journal = paper.journal,
            pubData = paper.pubDateDisplay.takeIf { it != "—" } ?: "",
            body = paper.body ?: "",
            link = paper.link,
            uploadedFileName = paper.link.substringAfterLast('/', ""),
            initialMode = false,
        )
    }

    fun loadForEdit(id: Int) {
        // This uses the same once-only guard as initEdit, so a form that is already filled is not
        // reloaded.
        if (!_editState.value.initialMode) return
        viewModelScope.launch {
            _editState.value = _editState.value.copy(isLoading = true, errorMessage = null)
            when (val result = mainRepository.getPaper(id)) {
                is Resource.Success -> {
                    // A successful response with no data leaves every field blank, yet still
                    // clears initialMode.
                    _editState.value = PaperEditUiState(
                        isLoading = false,
                        title = result.data?.title ?: "",
                        doi = result.data?.doi ?: "",
                        journal = result.data?.journal ?: "",
                        pubData = result.data?.pubDateDisplay?.takeIf { it != "—" } ?: "",
                        body = result.data?.body ?: "",
                        link = result.data?.link ?: "",
                        uploadedFileName = result.data?.link?.substringAfterLast('/', "") ?: "",
                        initialMode = false,
                    )
                }
                is Resource.Error -> {
                    _editState.value = _editState.value.copy(isLoading = false, errorMessage = result.message)
                }
                is Resource.Loading -> Unit
            }
        }
    }

    fun updateTitle(v: String) { _editState.value = _editState.value.copy(title = v) }
    fun updateDoi(v: String) { _editState.value = _editState.value.copy(doi = v) }
    fun updateJournal(v: String) { _editState.value = _editState.value.copy(journal = v) }
    fun updatePubData(v: String) { _editState.value = _editState.value.copy(pubData = v) }
    fun updateBody(v: String) { _editState.value = _editState.value.copy(body = v) }

    fun fetchInfo() {
        // A non-blank DOI is the lookup key; otherwise the title is used. If both are blank, a
        // fixed message is shown and no request is made.
        val query = _editState.value.let { if (it.doi.isNotBlank()) it.doi else it.title }
        if (query.isBlank()) {
            _editState.value = _editState.value.copy(errorMessage = "请先输入标题或 DOI 再智能识别")
            return
        }
        viewModelScope.launch {
            _editState.value = _editState.value.copy(isFetchingInfo = true, errorMessage = null)
            when (val result = mainRepository.fetchPaperInfo(query)) {
                is Resource.Success -> {
                    // A success that carries no data is reported as "not found" and ends the
                    // coroutine without touching the fields.
                    val info = result.data ?: run {
                        _editState.value = _editState.value.copy(
                            isFetchingInfo = false,
                            errorMessage = "未找到相关论文信息，请手动填写"
                        )
                        return@launch
                    }
                    // Each field is overwritten only when the fetched value is non-blank, so
                    // values the user typed are kept where the lookup found nothing. The fetched
                    // abstract goes into body.
                    _editState.value = _editState.value.copy(
                        isFetchingInfo = false,
                        title = info.title?.takeIf { it.isNotBlank() } ?: _editState.value.title,
                        doi = info.doi?.takeIf { it.isNotBlank() } ?: _editState.value.doi,
                        journal = info.journal?.takeIf { it.isNotBlank() } ?: _editState.value.journal,
                        pubData = info.pubDate?.takeIf { it.isNotBlank() } ?: _editState.value.pubData,
                        body = info.abstract?.takeIf { it.isNotBlank() } ?: _editState.value.body,
                    )
                }
                is Resource.Error -> {
                    _editState.value = _editState.value.copy(isFetchingInfo = false, errorMessage = result.message)
                }
                is Resource.Loading -> Unit
            }
        }
    }

    /**
     * The caller supplies fileResolver to turn the picked Uri into a local File.
     */
    fun uploadPdf(uri: Uri, fileName: String, fileResolver: (Uri) -> File?) {
        viewModelScope.launch {
            _editState.value = _editState.value.copy(isUploadingPdf = true, errorMessage = null)
            // The try block covers both the resolver and the upload, so an exception from either
            // clears isUploadingPdf and shows its message, or a fixed fallback if the message is
            // null.
            try {
                val file = fileResolver(uri)
                if (file == null || !file.exists()) {
                    _editState.value = _editState.value.copy(
                        isUploadingPdf = false,
                        errorMessage = "无法读取所选文件"
                    )
                    return@launch
                }
                val requestBody = file.asRequestBody("application/pdf".toMediaType())
                // The file is sent as the multipart field "file" under its own name. It is
                // uploaded to the "papers/" prefix below.
                val part = MultipartBody.Part.createFormData("file", file.name, requestBody)
                when (val result = mainRepository.uploadToOss(part, "papers/")) {
                    is Resource.Success -> {
                        // On success the returned URL becomes the paper's link. If the response
                        // has no URL, the link is set to an empty string.
                        _editState.value = _editState.value.copy(
                            isUploadingPdf = false,
                            link = result.data?.url ?: "",
                            uploadedFileName = file.name,
                        )
                    }
                    is Resource.Error -> {
                        _editState.value = _editState.value.copy(
                            isUploadingPdf = false,
                            errorMessage = result.message
                        )
                    }
                    is Resource.Loading -> Unit
                }
            } catch (e: Exception) {
                _editState.value = _editState.value.copy(
                    isUploadingPdf = false,
                    errorMessage = e.message ?: "上传失败"
                )
            }
        }
    }

    fun submit(editId: Int?) {
        // The state is captured before the launch, so the request uses the form exactly as it was
        // at the moment of submit. A blank title is rejected synchronously without any request.
        val s = _editState.value
        if (s.title.isBlank()) {
            _editState.value = s.copy(errorMessage = "请填写标题")
            return
        }
        viewModelScope.launch {
            _editState.value = s.copy(isLoading = true, errorMessage = null)

            // An empty date falls back to today in yyyy-MM-dd. Locale.US keeps the digits ASCII
            // whatever the device locale is.
            val pubDate = s.pubData.ifBlank {
                SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            }

            val body = mapOf(
                "title" to s.title,
                "doi" to s.doi,
                "journal" to s.journal,
                "pub_data" to pubDate,
                "body" to s.body.ifBlank { "（暂无描述）" },
                "link" to s.link,
            )

            // A null editId creates a new paper; otherwise the paper with that id is updated. Both
            // calls get the same field map.
            val result = if (editId != null) {
                mainRepository.updatePaper(editId, body)
            } else {
                mainRepository.createPaper(body)
            }

            when (result) {
                is Resource.Success -> {
                    // resultId carries the saved paper's id from the response so the screen can
                    // navigate after submitSuccess.
                    _editState.value = _editState.value.copy(
                        isLoading = false,
                        submitSuccess = true,
                        resultId = result.data?.id,
                    )
                }
                is Resource.Error -> {
                    _editState.value = _editState.value.copy(isLoading = false, errorMessage = result.message)
                }
                is Resource.Loading -> Unit
            }
        }
    }

    /**
     * Restores the default edit state, including initialMode, which initEdit and loadForEdit check
     * before they fill the form again.
     */
    fun resetEditState() {
        _editState.value = PaperEditUiState()
    }

    /**
     * One call clears the error on the edit, detail and list states together, whichever screen
     * raised it.
     */
    fun consumeError() {
        _editState.value = _editState.value.copy(errorMessage = null)
        _detailState.value = _detailState.value.copy(errorMessage = null)
        _listState.value = _listState.value.copy(errorMessage = null)
    }
}
