/*
 * Hosts the forum web app in a WebView. Once the token flow yields a value, update runs a single
 * SSO load that sends the token as an X-App-Token header, and accepted cookies keep the session
 * afterwards. Each navigation request passes through intercept, which sends non-web schemes and
 * outside links to the system via openExternal, opens chat links natively after resolving the
 * session with viewModel.openDirect, and hands some pages to native screens; when it returns
 * false, the WebView loads the page itself. Compose and the WebView callbacks share remembered
 * MutableStates for the view, loading flag, title, SSO flag and pending file callback. bbsPathOf
 * is a standalone helper for turning a link into a forum path.
 */
package cn.belmedex.mtclab.ui.screens.bbs

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.runtime.MutableState
import androidx.hilt.navigation.compose.hiltViewModel
import cn.belmedex.mtclab.ui.theme.skin.LocalSkinTokens
import cn.belmedex.mtclab.ui.viewmodel.BbsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import cn.belmedex.mtclab.util.ServerAddress

/**
 * 论坛：内嵌 WebView 加载 Workstation web 应用。
 *
 *  - SSO：带 X-App-Token 头加载登录 URL，登录状态靠 CookieManager 保留的 cookie 维持。
 *  - 站内链接拦截：会话聊天 → 原生聊天室；能本地渲染的页 → 原生页；外链交给系统。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BbsScreen(
    /** SSO 时附带的起始路径；null 时不带。 */
    startPath: String? = null,
    onBack: () -> Unit,
    /** 打开会话（论坛私信）→ 进原生聊天室页。 */
    onOpenChat: (sessionId: Int) -> Unit = {},
    /** 打开原生会话列表。 */
    onOpenChatList: () -> Unit = {},
    /** 打开一个能本地渲染的论坛页。 */
    onOpenNative: (path: String, clearTop: Boolean) -> Unit = { _, _ -> },
    viewModel: BbsViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // token starts as null, and SSO waits until the flow delivers a non-null value.
    val token by viewModel.token.collectAsState(initial = null)
    val dark = LocalSkinTokens.current.dark
    // The base URL, Uri and path are computed once and reused by SSO, the top bar buttons and
    // intercept; basePath is empty when the address has no path.
    val baseUrl = remember { ServerAddress.web.trimEnd(*charArrayOf()) }
    val baseUri = remember { Uri.parse(ServerAddress.web) }
    val basePath = remember { baseUri.path?.trimEnd(*charArrayOf()) ?: "" }

    // Set inside the AndroidView factory and read by the back handler, the top bar buttons and
    // intercept; it is null until the factory runs, so every reader uses a safe call.
    val webViewHolder = remember { mutableStateOf<WebView?>(null) }
    val isLoading = remember { mutableStateOf(true) }
    val pageTitle = remember { mutableStateOf("") }
    // Guards update so that SSO runs once, even though update runs again on later recompositions.
    val ssoDone = remember { mutableStateOf(false) }
    // The pending WebView upload callback. Each one is answered once: a newer request cancels it
    // with null, a picker result fills it, and release cancels it.
    val fileChooser = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }

    /** 带令牌头加载 SSO 地址，suffix 为登录后要回到的路径。 */
    fun sso(webView: WebView, tok: String, suffix: String) {
        // The flag is set before the load starts, so the progress bar appears before onPageStarted
        // fires.
        isLoading.value = true
        // The theme parameter follows the current skin's dark flag, and the token travels only in
        // the request header map, not in the URL.
        webView.loadUrl(
            baseUrl + "" + Uri.encode(if (suffix.startsWith("")) suffix else "") +
                "&theme=${if (dark) "dark" else "light"}",
            mapOf("X-App-Token" to tok),
        )
    }

    // 文件上传选择器（允许多选）
    val filePicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetMultipleContents(),
    ) { uris ->
        fileChooser.value?.onReceiveValue(uris.toTypedArray())
        fileChooser.value = null
    }

    // System back first walks the WebView history and leaves the screen only when there is no page
    // to go back to; the top bar back icon does the same.
    BackHandler(enabled = true) {
        val wv = webViewHolder.value
        if (wv?.canGoBack() == true) wv.goBack() else onBack()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(pageTitle.value, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = {
                        val wv = webViewHolder.value
                        if (wv?.canGoBack() == true) wv.goBack() else onBack()
                    }, content = ComposableSingletonsBbsScreenKt.backIcon)
                },
                actions = {
                    IconButton(onClick = { webViewHolder.value?.loadUrl(baseUrl + "") },
                        content = ComposableSingletonsBbsScreenKt.homeIcon)
                    IconButton(onClick = { webViewHolder.value?.loadUrl(baseUrl + "") }) {
                        // Both the home and profile buttons load an address built from baseUrl,
                        // and they do nothing before the WebView exists.
                        Icon(Icons.Filled.Person, contentDescription = "我的主页")
                    }
                    IconButton(onClick = {
                        // 重新 SSO 并回到当前页
                        val tok = token
                        val wv = webViewHolder.value
                        if (wv != null && tok != null) {
                            // Refresh needs both a WebView and a token, and otherwise does
                            // nothing. It rebuilds the current page path relative to basePath and
                            // runs SSO again so that the session is renewed on the same page.
                            val current = Uri.parse(wv.url ?: "")
                            // With basePath "/ws" and current path "/ws/t/5", rel is "/t/5"; an
                            // encoded query such as "a=1" is then added as "?a=1".
                            val rel = (current.path ?: "").removePrefix(basePath)
                            val suffix = if (rel.startsWith("")) {
                                rel + (current.encodedQuery?.let { "?$it" } ?: "")
                            } else {
                                ""
                            }
                            sso(wv, tok, suffix)
                        }
                    }, content = ComposableSingletonsBbsScreenKt.refreshIcon)
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    WebView(ctx).apply {
                        // Cookies, including third-party ones, are accepted so that the session
                        // set during SSO persists for later loads.
                        CookieManager.getInstance().setAcceptCookie(true)
                        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                        webViewClient = object : WebViewClient() {
                            // A true result from intercept cancels the WebView's own load of this
                            // request.
                            override fun shouldOverrideUrlLoading(
                                view: WebView,
                                request: WebResourceRequest,
                            ): Boolean = intercept(
                                request.url,
                                request.isRedirect,
                                baseUri,
                                basePath,
                                scope,
                                onOpenChatList,
                                startPath,
                                onOpenNative,
                                baseUrl,
                                context,
                                snackbarHostState,
                                viewModel,
                                onOpenChat,
                                webViewHolder,
                            )

                            override fun onPageStarted(v: WebView?, url: String?, favicon: Bitmap?) {
                                isLoading.value = true
                            }

                            // The title is updated only when it is non-blank and does not start
                            // with "http", so raw URLs never replace the last real title.
                            override fun onPageFinished(v: WebView?, url: String?) {
                                isLoading.value = false
                                val t = v?.title
                                if (!t.isNullOrBlank() && !t.startsWith("http")) {
                                    pageTitle.value = t.substringBefore("").ifBlank { "" }
                                }
                            }
                        }
                        webChromeClient = object : WebChromeClient() {
                            // 文件上传
                            override fun onShowFileChooser(
                                webView: WebView?,
                                callback: ValueCallback<Array<Uri>>?,
                                params: FileChooserParams?,
                            ): Boolean {
                                // Any earlier callback is answered with null before the new one is
                                // stored, so the WebView never waits on an abandoned chooser.
                                fileChooser.value?.onReceiveValue(null)
                                fileChooser.value = callback
                                val types = params?.acceptTypes?.filter { it.isNotBlank() }
                                    .orEmpty()
                                val mime = when {
                                    types.isNotEmpty() && types.all { it.startsWith("image/") } -> "image/*"
                                    types.isEmpty() -> "*/*"
                                    types.all { it.startsWith("video/") } -> "video/*"
                                    types.all { it.startsWith("audio/") } -> "audio/*"
                                    else -> "*/*"
                                }
                                // If launching the picker throws, the stored callback is cleared
                                // and false is returned, so the WebView does not expect this
                                // callback to be answered.
                                return runCatching {
                                    filePicker.launch(mime)
                                    true
                                }.getOrElse {
                                    fileChooser.value = null
                                    false
                                }
                            }
                        }
                        // 下载：交系统
                        setDownloadListener { url, _, _, _, _ ->
                            openExternal(context, scope, snackbarHostState, url)
                        }
                        // JavaScript and DOM storage are on, local file access is off, media needs
                        // a user gesture, and pinch zoom works without on-screen zoom buttons.
                        settings.apply {
                            javaScriptEnabled = true
                            domStorageEnabled = true
                            allowFileAccess = false
                            mediaPlaybackRequiresUserGesture = true
                            loadWithOverviewMode = true
                            useWideViewPort = true
                            builtInZoomControls = true
                            displayZoomControls = false
                            userAgentString = userAgentString + ""
                        }
                        isVerticalScrollBarEnabled = true
                        // The holder is published only after the client and settings are
                        // configured.
                        webViewHolder.value = this
                    }
                },
                update = { webView ->
                    val tok = token
                    if (!ssoDone.value && tok != null) {
                        // The flag is set before sso is called so that later update passes skip
                        // it; a null startPath becomes an empty suffix.
                        ssoDone.value = true
                        sso(webView, tok, startPath.orEmpty())
                    }
                },
                onRelease = { webView ->
                    fileChooser.value?.onReceiveValue(null)
                    webView.stopLoading()
                    webView.loadUrl("about:blank")
                    (webView.parent as? ViewGroup)?.removeView(webView)
                    webView.destroy()
                },
            )
            // The progress bar follows isLoading, which sso and onPageStarted raise and
            // onPageFinished clears.
            if (isLoading.value) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter),
                )
            }
        }
    }
}

/** 用系统应用打开链接；没有可处理的应用时提示。 */
private fun openExternal(
    context: Context,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    url: String,
) {
    // startActivity throws when no app can handle the intent, and that is caught here. NEW_TASK
    // lets a non-Activity context start the intent. The snackbar is launched in scope because
    // showSnackbar suspends.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.onFailure {
        scope.launch { snackbarHostState.showSnackbar("没有可以打开此链接的应用") }
    }
}

/**
 * 拦截导航。返回 true 表示原生已处理（WebView 不再加载）。
 * 会话聊天 → 原生聊天室；能本地渲染的站内页 → 原生页；外链交系统。
 */
private fun intercept(
    uri: Uri,
    isRedirect: Boolean,
    baseUri: Uri,
    /** base 地址的路径部分，站内路径会先去掉它。 */
    prefix: String,
    scope: CoroutineScope,
    onOpenChatList: () -> Unit,
    startPath: String?,
    onOpenNative: (path: String, clearTop: Boolean) -> Unit,
    baseUrl: String,
    context: Context,
    snackbarHostState: SnackbarHostState,
    viewModel: BbsViewModel,
    onOpenChat: (sessionId: Int) -> Unit,
    webViewHolder: MutableState<WebView?>,
): Boolean {
    // A URI without a scheme returns false, so the WebView handles it.
    val scheme = uri.scheme ?: return false
    // Schemes other than http and https, such as mailto: or tel:, go to the system, and the
    // WebView does not load them.
    if (scheme != "http" && scheme != "https") {
        openExternal(context, scope, snackbarHostState, uri.toString())
        return true
    }
    val host = uri.host
    // path is a var because it is reassigned below once the base path prefix is removed.
    var path = uri.path.orEmpty()
    val baseHost = baseUri.host
    val sameHost = host == baseHost ||
        host == ""

    if (!sameHost || path.contains("")) {
        openExternal(context, scope, snackbarHostState, uri.toString())
        return true
    }
    // The base path is removed so route checks see forum-relative paths; with prefix "/ws",
    // "/ws/chat/3" becomes "/chat/3".
    if (prefix.isNotEmpty() && path.startsWith(prefix)) {
        path = path.removePrefix(prefix)
    }
    // --- 会话私信：原生聊天室 ---
    if (path.startsWith("/chat/") || path.startsWith("/notice/msg_list")) {
        // toIntOrNull turns a missing or non-numeric parameter into null, and null falls through
        // to the native chat list.
        val sid = uri.getQueryParameter("")?.toIntOrNull()
        if (sid != null) {
            // 取得会话 id 后进入聊天室
            scope.launch {
                // openDirect suspends to resolve the session; a null result shows a failure
                // snackbar instead of navigating.
                val realSid = viewModel.openDirect(sid)
                if (realSid != null) onOpenChat(realSid)
                else snackbarHostState.showSnackbar("打开聊天失败，请稍后再试")
            }
        } else {
            // 无 id 时进原生会话列表
            onOpenChatList()
        }
        // Chat links always return true right away, even while the session is still resolving, so
        // the WebView never loads them.
        return true
    }
    // 能本地渲染的论坛页 → 原生页（query 一并带上）
    if (!isRedirect && path.startsWith("") && !path.startsWith("")) {
        // Only the query is passed on to BbsRoutes.forPath; the fragment is not included in the
        // native path.
        val qs = uri.encodedQuery?.let { "?$it" }.orEmpty()
        val nativePath = BbsRoutes.forPath(path + qs)
        if (!nativePath.startsWith("")) {
            // clearTop is true at least when startPath contains "/edit/".
            onOpenNative(nativePath, startPath.orEmpty().contains("/edit/") || startPath.orEmpty().startsWith(""))
            return true
        }
    }
    // 另一站内 host 的页面改在 base 地址下加载
    if (host != baseHost && path.startsWith("")) {
        val wv = webViewHolder.value
        if (wv != null) {
            val qs = uri.encodedQuery?.let { "?$it" }.orEmpty()
            val frag = uri.encodedFragment?.let { "#$it" }.orEmpty()
            wv.loadUrl(baseUrl + path + qs + frag)
        }
        return true
    }
    // Nothing matched, so the WebView loads the URL normally.
    return false
}

/**
 * 从站内链接取出论坛路径（含 query 与 fragment）；非站内链接返回 null。
 */
fun bbsPathOf(url: String): String? {
    // Returns null when the URL cannot be parsed, has no host, has a host that is rejected below,
    // or has a path that does not match. Otherwise the result is the matched path with the encoded
    // query and fragment added back as "?…" and "#…".
    val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return null
    val host = uri.host ?: return null
    val baseHost = Uri.parse(ServerAddress.web).host
    if (host != baseHost && host != "") return null
    val match = Regex("").find(uri.path.orEmpty()) ?: return null
    return match.value + (uri.encodedQuery?.let { "?$it" } ?: "") +
        (uri.encodedFragment?.let { "#$it" } ?: "")
}
