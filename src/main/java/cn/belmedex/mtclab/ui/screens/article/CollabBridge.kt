/*
 * Exposes the article id and a save entry point to page script in a WebView, and native saving
 * reports back by running a script in that same WebView.
 */
package cn.belmedex.mtclab.ui.screens.article

import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

/**
 * 协作编辑 JS Bridge
 *
 * 原生保存完成后回调 JS：
 *   window.__xzhSaveDone(success, message);
 */
internal class CollabBridge(
    private val articleId: Int,
    private val onSave: (String, (Boolean, String) -> Unit) -> Unit,
    private val webViewProvider: () -> WebView?,
) {

    @JavascriptInterface
    fun getArticleId(): String = articleId.toString()

    @JavascriptInterface
    fun saveBody(html: String) {
        onSave(html) { success, message ->
            val escaped = JSONObject.quote(message)
            val js = "window.__xzhSaveDone && window.__xzhSaveDone($success, $escaped);"
            val wv = webViewProvider()
            if (wv != null) {
                // Posted because JS interface calls arrive off the WebView's UI thread.
                wv.post { wv.evaluateJavascript(js, null) }
            }
        }
    }
}
