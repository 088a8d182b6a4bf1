package cn.belmedex.mtclab.ui.screens.bbs

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

// Keeps SSO and same-page links in the WebView, opens others externally and tracks content height.
internal class HtmlBodyClient(
    private val rawUrl: String,
    private val ctx: Context,
    private val hDelegate: MutableState<Int>,
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
        val u = r.url.toString()
        // Returning false lets the WebView load SSO and same-page URLs itself; every other link
        // goes to openExternal and is consumed.
        return if (u.contains("/bbs/sso/") || u.contains(rawUrl)) false
            else { openExternal(ctx, u); true }
    }

    override fun onPageFinished(v: WebView, u: String?) {
        v.evaluateJavascript("(function(){return Math.ceil(document.body.getBoundingClientRect().height)})()") {
            // Heights of 20 or less are ignored; otherwise 8 is added, e.g. "312" becomes 320.
            it?.toFloatOrNull()?.takeIf { it > 20 }?.let { hDelegate.value = it.toInt() + 8 }
        }
        // Measure again once late content has had time to lay out.
        v.postDelayed({ measureHtml(v, hDelegate) }, 1200)
    }

    private fun measureHtml(v: WebView, h: MutableState<Int>) {
        v.evaluateJavascript("(function(){return Math.ceil(document.body.getBoundingClientRect().height)})()") {
            it?.toFloatOrNull()?.takeIf { it > 20 }?.let { h.value = it.toInt() + 8 }
        }
    }
}
