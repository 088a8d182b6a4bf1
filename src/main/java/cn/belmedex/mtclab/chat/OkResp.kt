package cn.belmedex.mtclab.chat

// ── Response shapes ───────────────────────────────────────────────────────

data class OkResp(val ok: Boolean = false, val error: String? = null)
