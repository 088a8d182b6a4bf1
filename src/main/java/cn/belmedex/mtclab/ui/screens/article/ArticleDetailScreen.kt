/*
 * Shows one article loaded by id. ArticleViewModel.detailState drives the screen: a spinner, an
 * error with retry, or the header and the HTML body. The body is a page built by articleHtml and
 * shown in a WebView through AndroidView. For an editable article the page has a contenteditable
 * div, a save button, and a nonce-restricted script that calls the CollabBridge JavaScript
 * interface, which hands the HTML to onSave and so to viewModel.saveArticleBody. The WebView is
 * created once and reloaded only when the generated HTML changes, which is tracked through its
 * tag. Liking goes through viewModel.likeArticle and is disabled while a like is in flight.
 */
package cn.belmedex.mtclab.ui.screens.article

import android.annotation.SuppressLint
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.navigation.compose.hiltViewModel
import cn.belmedex.mtclab.data.model.Article
import cn.belmedex.mtclab.ui.viewmodel.ArticleViewModel
import cn.belmedex.mtclab.util.ServerAddress
import java.util.UUID

private typealias ArticleSingletons = ComposableSingletonsArticleDetailScreenKt

/**
 * One article: title, author, column and tags, the like button, and the body in a WebView. When
 * the user may edit the article the body is editable in place and saved through [CollabBridge].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ArticleDetailScreen(
    articleId: Int,
    onBack: () -> Unit,
    viewModel: ArticleViewModel = hiltViewModel(),
) {
    val uiState by viewModel.detailState.collectAsState()

    // This runs once per articleId: a new id reloads, while recomposition with the same id does
    // not. The retry button calls the same loader.
    LaunchedEffect(articleId) { viewModel.loadArticleDetail(articleId) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ArticleSingletons.articleDetailTitle,
                navigationIcon = { IconButton(onClick = onBack, content = ArticleSingletons.backIcon) },
                actions = {
                    uiState.article?.let { article ->
                        IconButton(
                            onClick = { viewModel.likeArticle(articleId) },
                            enabled = !uiState.isLiking,
                            content = ArticleSingletons.likeIcon,
                        )
                        // The count comes from the article in detailState, so it changes only when
                        // the view model publishes an updated article.
                        Text("${article.likes}", modifier = Modifier.padding(end = 12.dp))
                    }
                },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            val article = uiState.article
            when {
                // The spinner shows only while loading with no article yet. A reload that still
                // holds the previous article leaves the content on screen.
                uiState.isLoading && article == null -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                article == null -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    // This branch is reached when there is no article and no load in progress. A
                    // null error shows an empty line above the retry button.
                    Text(uiState.error ?: "", color = MaterialTheme.colorScheme.error)
                    OutlinedButton(
                        onClick = { viewModel.loadArticleDetail(articleId) },
                        content = ArticleSingletons.retryText,
                    )
                }
                else -> Column(Modifier.fillMaxSize()) {
                    ArticleHeader(article)
                    // onSave binds the article's id, so the bridge supplies only the HTML and the
                    // completion callback.
                    ArticleBody(
                        article = article,
                        onSave = { html, done -> viewModel.saveArticleBody(article.id, html, done) },
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                    )
                }
            }
        }
    }
}

@Composable
private fun ArticleHeader(article: Article) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(article.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        // listOfNotNull drops a missing author or column before joining. Example: author "A", no
        // column and 5 views give "A · " followed by the first ten characters of created and "  阅读
        // 5".
        Text(
            listOfNotNull(article.authorName, article.columnName, article.created.take(10)).joinToString(" · ") +
                "  阅读 ${article.totalViews}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The tag row is left out entirely when the article has no tags.
        if (article.tags.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                article.tags.forEach { tag ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        ArticleSingletons.tagIcon()
                        Spacer(Modifier.width(2.dp))
                        Text(tag, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                    }
                }
            }
        }
    }
}

/**
 * The body HTML in a WebView. For an editable article the body is contenteditable with a "保存"
 * button; the page hands the HTML to [CollabBridge.saveBody], which answers through
 * `window.__xzhSaveDone(ok, msg)`.
 */
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
@Composable
private fun ArticleBody(
    article: Article,
    onSave: (String, (Boolean, String) -> Unit) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The page is rebuilt only when the id, the body or the edit permission changes. Each rebuild
    // draws a new nonce, so the new string always differs from the previous one.
    val html = remember(article.id, article.body, article.canEdit) { articleHtml(article) }
    // A one-slot holder keeps the WebView made in factory, so the bridge can be given a provider
    // that returns the live view later.
    val holder = remember { arrayOfNulls<WebView>(1) }
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            WebView(ctx).also { wv ->
                holder[0] = wv
                wv.settings.javaScriptEnabled = true
                wv.webViewClient = object : WebViewClient() {
                    // Returning true cancels the navigation inside the WebView. For editable
                    // articles every main-frame navigation is blocked, so the editor page stays
                    // loaded. Read-only articles return false and let the WebView follow links.
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                        article.canEdit && request.isForMainFrame
                }
                if (article.canEdit) {
                    // The interface is registered under the name the page script calls. factory
                    // runs once per WebView, so this interface and the client reflect canEdit as
                    // it was when the view was created.
                    wv.addJavascriptInterface(CollabBridge(article.id, onSave) { holder[0] }, "CollabBridge")
                }
            }
        },
        update = { wv ->
            if (wv.tag != html) {
                // update runs on every recomposition. The tag remembers the HTML last loaded, so
                // the page reloads only when the string changes, and that reload replaces whatever
                // the page held.
                wv.tag = html
                // ServerAddress.web is the base URL, so relative image and link paths in the body
                // resolve against it.
                wv.loadDataWithBaseURL(ServerAddress.web, html, "text/html", "utf-8", null)
            }
        },
    )
}

private fun articleHtml(article: Article): String {
    val editable = article.canEdit
    // A random UUID with its dashes removed gives a 32-character hex nonce, fresh for every
    // generated page.
    val nonce = UUID.randomUUID().toString().replace("-", "")
    // Under this policy only script elements carrying the nonce run, so the save script runs while
    // scripts inside the body do not. Plugins and frames are blocked as well. Handlers assigned
    // from the nonce script, such as the save button's onclick, still work.
    val csp = if (editable) {
        """<meta http-equiv="Content-Security-Policy" content="script-src 'nonce-$nonce'; object-src 'none'; frame-src 'none'">"""
    } else ""
    // Clicking save shows 保存中… and passes the body div's innerHTML to CollabBridge.saveBody.
    // __xzhSaveDone then shows 已保存 on success; otherwise it shows the message, or 保存失败 when the
    // message is empty.
    val saveBar = if (editable) {
        """<div class="bar"><button id="save">保存</button> <span id="msg"></span></div>
<script nonce="$nonce">
document.getElementById('save').onclick=function(){ save(); };
function save(){ document.getElementById('msg').textContent='保存中…'; CollabBridge.saveBody(document.getElementById('body').innerHTML); }
window.__xzhSaveDone=function(ok,msg){ document.getElementById('msg').textContent = ok ? '已保存' : (msg || '保存失败'); };
</script>"""
    } else ""
    // Boolean interpolation writes contenteditable="true" or "false", and the dashed outline in
    // the CSS applies only to the true case. A null body gives an empty div; otherwise the body
    // HTML is inserted as is.
    return """<!DOCTYPE html><html><head><meta charset="utf-8">$csp
<meta name="viewport" content="width=device-width, initial-scale=1">
<style>body{font-family:sans-serif;line-height:1.6;margin:0 16px 16px;word-wrap:break-word}
img,video{max-width:100%;height:auto}pre{overflow-x:auto}
#body[contenteditable=true]{outline:1px dashed #999;padding:4px;min-height:120px}
.bar{margin:12px 0}</style></head><body>
<div id="body" contenteditable="$editable">${article.body ?: ""}</div>
$saveBar
</body></html>"""
}
