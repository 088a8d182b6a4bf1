/*
 * Keeps the list of devices signed in to the current account and lets the user revoke one. Both
 * load and revoke go through call, which reads the stored token and sends an authorized request on
 * the IO dispatcher. call returns the JSON body, or null on failure. load writes the parsed list
 * into devices. revoke posts the id and then reloads, so the list shows what the server now holds.
 */
package cn.belmedex.mtclab.ui.screens.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.belmedex.mtclab.auth.SessionGuard
import cn.belmedex.mtclab.data.repository.DataStoreRepository
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import cn.belmedex.mtclab.util.ServerAddress

@HiltViewModel
class DevicesViewModel @Inject constructor(private val ds: DataStoreRepository) : ViewModel() {
    /**
     * Null means no load has succeeded yet, while an empty list means the server returned an empty
     * devices array.
     */
    val devices = MutableStateFlow<List<AppDevice>?>(null)

    private val http = OkHttpClient.Builder()
        .addNetworkInterceptor(SessionGuard.interceptor)
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    // Returns the parsed JSON body, or null without a token, on a failed response or on any error.
    private suspend fun call(path: String, body: String? = null): JsonObject? = withContext(Dispatchers.IO) {
        try {
            val token = ds.token.first() ?: return@withContext null
            val req = Request.Builder()
                .url("${ServerAddress.api}$path")
                .header("Authorization", "Token $token")
            // Having a body turns the request into a JSON POST; without one, OkHttp sends a GET.
            if (body != null) req.post(body.toRequestBody("application/json".toMediaType()))
            http.newCall(req.build()).execute().use { resp ->
                if (resp.isSuccessful) JsonParser().parse(resp.body?.string() ?: "").asJsonObject else null
            }
        } catch (e: Throwable) { null }
    }

    fun load(): Job = viewModelScope.launch {
        val resp = call("auth/devices/") ?: return@launch
        // If "data" or its "devices" array is missing, devices keeps its previous value instead of
        // being cleared.
        val arr = resp.getAsJsonObject("data")?.getAsJsonArray("devices") ?: return@launch
        devices.value = arr.map { Gson().fromJson(it, AppDevice::class.java) }
    }
    /**
     * The revoke result is ignored, and load runs only after call returns, so the list is
     * refreshed even when revoking fails; id 7 sends {"id":7}.
     */
    fun revoke(id: Int): Job = viewModelScope.launch { call("auth/devices/revoke/", """{"id":$id}"""); load() }
}
