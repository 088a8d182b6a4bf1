/*
 * Keeps the article list and article detail screens' state in two StateFlows and fills them from
 * MainRepository in coroutines on viewModelScope. Creating the view model starts the column load
 * and the first article page. The list pages forward with currentPage and hasMore, and a refresh
 * restarts from page one. Detail loading and liking update the detail state, while saving a body
 * reports back through a callback instead.
 */
package cn.belmedex.mtclab.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.belmedex.mtclab.data.repository.MainRepository
import cn.belmedex.mtclab.util.Resource
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class ArticleViewModel @Inject constructor(
    private val mainRepository: MainRepository
) : ViewModel() {

    private val _listState = MutableStateFlow(ArticleListUiState())
    val listState: StateFlow<ArticleListUiState> = _listState.asStateFlow()

    private val _detailState = MutableStateFlow(ArticleDetailUiState())
    val detailState: StateFlow<ArticleDetailUiState> = _detailState.asStateFlow()

    /**
     * The list load in flight: a plain load is dropped while it runs, and a refresh cancels it.
     */
    private var loadJob: Job? = null

    init {
        // Both loads launch independently, so a slow or failing column request does not hold back
        // the articles.
        loadColumns()
        loadArticles()
    }

    private fun loadColumns() {
        viewModelScope.launch {
            when (val result = mainRepository.getArticleColumns()) {
                is Resource.Success -> {
                    // Null data becomes an empty column list.
                    _listState.value = _listState.value.copy(columns = result.data ?: emptyList())
                }
                is Resource.Error -> {
                    // 栏目加载失败不影响文章列表
                }
                is Resource.Loading -> {}
            }
        }
    }

    /**
     * Pages forward: with currentPage 3 and 20 returned items, they are appended, the page becomes
     * 4 and hasMore stays true. With 12 items, hasMore turns false and later plain calls return
     * early.
     */
    fun loadArticles(refresh: Boolean = false) {
        if (refresh) {
            _listState.value = _listState.value.copy(currentPage = 1, hasMore = true)
        }
        // Snapshot taken after any reset. The coroutine reads the page, query, column and old
        // articles from it, not from later state.
        val current = _listState.value
        if (current.hasMore.not() && !refresh) return

        // A refresh (column, search) replaces the pending load, so an older answer never overwrites its list.
        if (!refresh && loadJob?.isActive == true) return
        if (refresh) loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // A first-page load sets isLoading, and later pages set isLoadingMore instead.
            _listState.value = _listState.value.copy(
                isLoading = current.currentPage == 1,
                isLoadingMore = current.currentPage > 1,
                error = null
            )
            // A blank search query is sent as null.
            when (val result = mainRepository.getArticles(
                page = if (refresh) 1 else current.currentPage,
                keyword = current.searchQuery.ifBlank { null },
                columnId = current.selectedColumn
            )) {
                is Resource.Success -> {
                    val newItems = result.data ?: emptyList()
                    _listState.value = _listState.value.copy(
                        isLoading = false,
                        isLoadingMore = false,
                        articles = if (refresh || current.currentPage == 1) newItems else current.articles + newItems,
                        currentPage = if (refresh) 2 else current.currentPage + 1,
                        hasMore = newItems.size >= 20
                    )
                }
                is Resource.Error -> {
                    // The articles and page are left as they were, so the next call requests the
                    // same page again.
                    _listState.value = _listState.value.copy(
                        isLoading = false,
                        isLoadingMore = false,
                        error = result.message
                    )
                }
                is Resource.Loading -> {}
            }
        }
    }

    fun setSelectedColumn(columnId: Int?) {
        _listState.value = _listState.value.copy(selectedColumn = columnId)
        loadArticles(refresh = true)
    }

    /**
     * Only stores the text. Nothing loads until search() is called.
     */
    fun setSearchQuery(query: String) {
        _listState.value = _listState.value.copy(searchQuery = query)
    }

    fun search() {
        loadArticles(refresh = true)
    }

    /**
     * These loads are not tracked, so overlapping calls write whichever answer finishes last.
     */
    fun loadArticleDetail(id: Int) {
        viewModelScope.launch {
            _detailState.value = _detailState.value.copy(isLoading = true, error = null)
            when (val result = mainRepository.getArticle(id)) {
                is Resource.Success -> {
                    _detailState.value = _detailState.value.copy(
                        isLoading = false,
                        article = result.data
                    )
                }
                is Resource.Error -> {
                    _detailState.value = _detailState.value.copy(
                        isLoading = false,
                        error = result.message
                    )
                }
                is Resource.Loading -> {}
            }
        }
    }

    /**
     * Success reports an empty message. An error without a message reports a default text. The
     * detail state is not changed.
     */
    fun saveArticleBody(id: Int, body: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            when (val result = mainRepository.updateArticleBody(id, body)) {
                is Resource.Success -> onResult(true, "")
                is Resource.Error -> onResult(false, result.message ?: "保存失败")
                is Resource.Loading -> {}
            }
        }
    }

    fun likeArticle(id: Int) {
        viewModelScope.launch {
            _detailState.value = _detailState.value.copy(isLiking = true)
            when (val result = mainRepository.likeArticle(id)) {
                is Resource.Success -> {
                    // The like count is replaced with the returned number, or 0 when the data is
                    // null. If no article is loaded, the article stays null.
                    val newLikes = result.data ?: 0
                    _detailState.value = _detailState.value.copy(
                        isLiking = false,
                        article = _detailState.value.article?.copy(likes = newLikes)
                    )
                }
                is Resource.Error -> {
                    // Failure only clears isLiking, so the shown count stays unchanged.
                    _detailState.value = _detailState.value.copy(isLiking = false)
                }
                is Resource.Loading -> {}
            }
        }
    }
}
