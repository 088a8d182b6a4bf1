package cn.belmedex.mtclab.auth

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.Interceptor

/**
 * Single, centralized handling for "the server no longer accepts this session token".
 *
 * Only a 401 from a request carrying the *still-current* token counts as genuine session
 * expiry, and at most **once per token** — so a burst of simultaneous 401s never
 * re-flashes the login prompt.
 *
 * [interceptor] is the OkHttp interceptor that reports 401s; [install] wires the token
 * lookup and the single global signout action.
 */
object SessionGuard {
    /** User-facing copy for the one-per-token notice. */
    const val MESSAGE: String = "登录已失效，请重新登录"

    private var firedFor: String? = null

    private val _notice = MutableStateFlow<String?>(null)

    val notice: StateFlow<String?> = _notice.asStateFlow()

    @Volatile private var tokenProvider: () -> String? = { null }
    @Volatile private var onExpired: () -> Unit = {}

    private val lock = Any()

    /** Hook the live token lookup and the single global signout action. */
    fun install(tokenProvider: () -> String?, onUnauthorized: () -> Unit) {
        this.tokenProvider = tokenProvider
        this.onExpired = onUnauthorized
    }

    /** A fresh login begins — drop any notice from a prior session. */
    fun onLoggedIn() {
        _notice.value = null
    }

    /** User dismissed the expired-session screen. */
    fun clearNotice() {
        _notice.value = null
    }

    /**
     * Report that a request carrying [requestToken] just 401'd.
     *
     * Only counts when the request DID carry a token AND that token is still the current
     * session token. Keyed once-per-token so a burst of simultaneous 401s surfaces exactly
     * one prompt.
     */
    fun report401(requestToken: String?) {
        if (requestToken.isNullOrEmpty()) return
        // If the provider throws, that is treated as having no current token, so nothing fires.
        val current = runCatching(tokenProvider).getOrNull()
        // A 401 for an older token, such as a request sent before a re-login, is ignored.
        if (current.isNullOrEmpty() || current != requestToken) return
        synchronized(lock) {
            // The check and the set share the lock, so among simultaneous 401s for one token only
            // one caller gets past here.
            if (firedFor == requestToken) return
            firedFor = requestToken
        }
        _notice.value = MESSAGE
        // Failures in the signout action are swallowed, so they never escape into the interceptor.
        runCatching(onExpired)
    }

    /**
     * The interceptor: pass the response through untouched, after reporting a 401 against
     * the originating request's `Authorization` token.
     *
     * Auth endpoints (login / OTP verify / logout …) are skipped: a 401 there means a bad
     * code or bad credentials, not a dead session, and must never trigger a signout.
     */
    val interceptor: Interceptor = Interceptor { chain ->
        val request = chain.request()
        val response = chain.proceed(request)
        if (response.code == 401 && !isAuthPath(request.url.encodedPath)) {
            // Only the "Token " scheme is reported; the prefix is stripped so the value compares
            // against the raw session token.
            request.header("Authorization")?.takeIf { it.startsWith("Token ") }
                ?.let { report401(it.removePrefix("Token ").trim()) }
        }
        response
    }

    /**
     * Exact auth routes match by suffix, while phone login and captcha match anywhere in the path.
     */
    private fun isAuthPath(path: String): Boolean =
        path.endsWith("/auth/login/") ||
            path.endsWith("/auth/verify-otp/") ||
            path.endsWith("/auth/resend-otp/") ||
            path.endsWith("/auth/logout/") ||
            path.contains("/phone/login/") ||
            path.contains("/phone/captcha/")
}
