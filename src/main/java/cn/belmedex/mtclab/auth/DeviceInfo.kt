package cn.belmedex.mtclab.auth

import android.content.Context
import android.os.Build

/**
 * Stable per-install device identity, exposed as `device_id` / `device_kind` /
 * `device_name` / `app_version` fields.
 *
 *  - `device_kind` is "phone" / "tablet" by smallest-width.
 *  - `device_name` is "Manufacturer Model" → e.g. "Xiaomi 14", "Samsung Galaxy Tab S9",
 *    "Google Pixel 8".
 *
 * Not hardware-derived: the ID is random and kept in app-scoped SharedPreferences.
 */
object DeviceInfo {
    private const val PREFS = "device_ident"

    @Volatile private var app: Context? = null

    fun init(ctx: Context) {
        app = ctx.applicationContext
    }

    /** Generates on first read, persists, returns the same value forever after. */
    fun id(): String {
        // Before init there is no context, so this returns an empty string and persists nothing.
        val c = app ?: return ""
        val prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored ID shorter than 16 characters counts as absent and is replaced; a fresh one is
        // 32 hex characters, since the UUID's dashes are removed.
        prefs.getString("id", null)?.takeIf { it.length >= 16 }?.let { return it }
        val fresh = java.util.UUID.randomUUID().toString().replace("-", "")
        prefs.edit().putString("id", fresh).apply()
        return fresh
    }

    /** "tablet" when the smallest screen dimension ≥ 600dp, else "phone". */
    fun kind(): String {
        val c = app ?: return "phone"
        return if (c.resources.configuration.smallestScreenWidthDp >= 600) "tablet" else "phone"
    }

    /**
     * Human-readable device name. Some vendors ship a Model that already begins with the
     * Manufacturer (e.g. MANUFACTURER "samsung", MODEL "Samsung Galaxy S24"); prefixing
     * again would yield "Samsung Samsung Galaxy S24". When the model already starts with
     * the manufacturer (case-insensitive) we use it as-is.
     */
    fun name(): String {
        val manu = Build.MANUFACTURER?.trim().orEmpty()
        val model = Build.MODEL?.trim().orEmpty()
        // A blank manufacturer also takes this branch, because every string starts with "", so no
        // leading space appears.
        val full = if (model.startsWith(manu, ignoreCase = true)) model
                   else "$manu $model".trim()
        // The name is capped at 80 characters.
        return full.take(80)
    }

    /** Device fields as form key/value pairs. */
    fun fields(): Map<String, String> = mapOf(
        "device_id" to id(),
        "device_kind" to kind(),
        "device_name" to name(),
        "app_version" to "2.0.3",
    )
}
