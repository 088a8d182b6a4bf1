/*
 * Loads the home dashboard extras over HTTP and publishes them as a state flow for the screen to
 * observe. load reads the stored token, calls lr.ensureToken, then requests the dashboard endpoint
 * on the IO dispatcher. It decodes the response's data object into HomeExtra. A first load starts
 * at construction, and fresh=true adds ?fresh=1 to the request.
 */
package cn.belmedex.mtclab.ui.screens.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.belmedex.mtclab.auth.SessionGuard
import cn.belmedex.mtclab.data.repository.DataStoreRepository
import cn.belmedex.mtclab.labrec.LrRepository
import com.google.gson.Gson
import com.google.gson.JsonParser
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import cn.belmedex.mtclab.util.ServerAddress

/** 拉取 /api/v1/dashboard/home/ 扩展数据（阅读 / 实验室相册 / 博客 / 论坛热帖）。 */
@HiltViewModel
class HomeExtraViewModel @Inject constructor(
    private val ds: DataStoreRepository,
    val lr: LrRepository,
) : ViewModel() {

    /**
     * Holds null until the first successful load and is never set back to null after that.
     */
    private val _extra = MutableStateFlow<HomeExtra?>(null)
    val extra: StateFlow<HomeExtra?> = _extra

    private val http = OkHttpClient.Builder()
        .addNetworkInterceptor(SessionGuard.interceptor)
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    init { load() }

    /**
     * Returns the launched Job so that callers can join or cancel it.
     */
    fun load(fresh: Boolean = false): Job = viewModelScope.launch {
        val data = withContext(Dispatchers.IO) {
            runCatching {
                // With no stored token, the whole IO block yields null and no request is sent.
                val t = ds.token.first() ?: return@withContext null
                lr.ensureToken()
                val q = if (fresh) "?fresh=1" else ""
                val req = Request.Builder()
                    .url("${ServerAddress.api}dashboard/home/$q")
                    .header("Authorization", "Token $t")
                    .build()
                http.newCall(req).execute().use { r ->
                    if (!r.isSuccessful) return@withContext null
                    // A missing body is parsed as an empty string, and a non-object response
                    // throws; runCatching turns either case into null.
                    val obj = JsonParser().parse(r.body?.string().orEmpty()).asJsonObject
                    val data = obj.get("data")
                    Gson().fromJson(data, HomeExtra::class.java)
                }
            }.getOrNull()
        }
        // A failed or skipped load keeps the previous value, so the shown data does not vanish.
        if (data != null) _extra.value = data
    }
}
