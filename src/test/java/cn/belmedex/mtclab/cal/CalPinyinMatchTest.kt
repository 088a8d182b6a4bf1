package cn.belmedex.mtclab.cal

import android.app.Application
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The participant picker's pinyin search: full spelling or syllable initials, case and spaces ignored. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // MTCLabApplication is not in the build yet
class CalPinyinMatchTest {
    @Test fun matchesFullSpellingAndInitials() {
        assertTrue(pinyinMatch("zhangsan", "张三"))
        assertTrue(pinyinMatch("Zhang San", "张三"))
        assertTrue(pinyinMatch("zs", "张三"))
        assertTrue(pinyinMatch("san", "张三"))
        assertFalse(pinyinMatch("ls", "张三"))
    }
}
