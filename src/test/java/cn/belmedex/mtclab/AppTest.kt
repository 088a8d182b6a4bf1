package cn.belmedex.mtclab

import android.content.Context
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import cn.belmedex.mtclab.data.repository.dataStore
import coil.Coil
import coil.ImageLoader
import coil.intercept.Interceptor
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.ExternalResource
import stubs.server.StubServer

/**
 * What the app tests share: one stubs/server for the run (the app's server address points at it),
 * a signed-out start (the DataStore outlives a test), MainActivity launched, and sign-in through
 * the login screen.
 */
abstract class AppTest {
    companion object {
        var server = StubServer(); private set
        var root: String = server.start(); private set

        /**
         * A fresh server for each test class (one area's changes never meet another's tests), and
         * the app pointed at it before the class's first Application (and its ChatRepository) is
         * built; other test classes clear the property after they run.
         */
        @JvmStatic @BeforeClass fun useServer() {
            server = StubServer()
            root = server.start()
            System.setProperty("mtclab.server", root)
        }
    }

    @get:Rule(order = 0) val signedOut = object : ExternalResource() {
        override fun before() = runBlocking<Unit> {
            System.setProperty("mtclab.server", root)
            val ctx = ApplicationProvider.getApplicationContext<Context>()
            ctx.dataStore.edit { it.clear() }
            // Coil's crossfade runs on SystemClock, which stands still under Robolectric: without it.
            Coil.setImageLoader(ImageLoader.Builder(ctx).components {
                add(Interceptor { chain -> chain.proceed(chain.request.newBuilder().crossfade(false).build()) })
            }.build())
        }
    }

    /**
     * The v2 rule runs the composition's coroutines (rememberCoroutineScope, LaunchedEffect) on a
     * StandardTestDispatcher, on the main thread as on a device. The v1 rule's unconfined dispatcher
     * resumed them on whichever thread the awaited call finished on, so after a network call they
     * went on off the main thread and touched Compose layout or a lifecycle from there.
     */
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    fun signIn(user: String, password: String) {
        app.onNodeWithTag("login_username").performTextInput(user)
        app.onNodeWithTag("login_password").performTextInput(password)
        app.onNodeWithTag("login_submit").performClick()
    }

    /** Goes to a route as MainActivity's `mtc_route` extra does (TestRouteBus's allow-list). */
    fun open(route: String) {
        cn.belmedex.mtclab.ui.shell.TestRouteBus.pending.value = route
        app.waitForIdle()
    }

    /** Home reached after sign-in: its greeting (what else Home shows may sit below the fold). */
    fun waitForHome() =
        app.waitUntil(30_000) { app.onAllNodesWithTag("home_greeting").fetchSemanticsNodes().isNotEmpty() }

    fun waitForText(text: String, ms: Long = 10_000) =
        app.waitUntil(ms) { app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
}
