/*
 * Checks TestRouteBus.allowed with accepted and rejected examples, both for plain route names and
 * for routes that end in an id.
 */
package cn.belmedex.mtclab.ui.shell

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The allow-list MainActivity checks before it follows an `mtc_route` test extra. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // MTCLabApplication is not in the build yet
class TestRouteBusTest {
    @Test fun plainRoutesOnTheListPass() {
        assertTrue(TestRouteBus.allowed("home"))
        assertTrue(TestRouteBus.allowed("paper-list"))
        assertFalse(TestRouteBus.allowed("admin"))
    }

    /**
     * "task/3" fails although its id is digits, so the prefix must be on the list too; "chat/" and
     * "chat/12a" show the id must be one or more digits and nothing else.
     */
    @Test fun idRoutesNeedDigitsAfterTheSlash() {
        assertTrue(TestRouteBus.allowed("chat/12"))
        assertTrue(TestRouteBus.allowed("bbs-post/7"))
        assertFalse(TestRouteBus.allowed("chat/"))
        assertFalse(TestRouteBus.allowed("chat/12a"))
        assertFalse(TestRouteBus.allowed("task/3"))
    }
}
