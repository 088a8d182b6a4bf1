package cn.belmedex.mtclab.cal

import android.icu.text.Transliterator
import android.os.Build

/** Han → toneless Latin syllables ("张三" → "zhang san"); ICU's transliterator exists from API 29. */
private val hanToLatin: Transliterator? by lazy {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        runCatching { Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower") }.getOrNull()
    } else null
}

/**
 * Whether [query] matches [text] by pinyin: the full spelling ("zhangsan", "zhang") or the
 * syllable initials ("zs") contain the query, ignoring case and spaces. False where the device has
 * no transliterator (below Android 10).
 */
fun pinyinMatch(query: String, text: String): Boolean {
    val q = query.filterNot { it.isWhitespace() }.lowercase()
    if (q.isEmpty()) return true
    val latin = hanToLatin?.transliterate(text) ?: return false
    val syllables = latin.split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }
    return syllables.joinToString("").contains(q) ||
        syllables.joinToString("") { it.take(1) }.contains(q)
}
