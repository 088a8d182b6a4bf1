/*
 * Base class for the lab UI tests. A @Before step signs in as zhangwei and waits for Home, so each
 * subclass test begins signed in. It shares the stub server's lab data and adds helpers for tests:
 * waiting for text to vanish, finding an input field by its label, answering the system document
 * picker with chosen bytes, and downloading a URL the app produced so its bytes can be compared.
 * The pick helper depends on the screen starting an ACTION_OPEN_DOCUMENT request.
 */
package cn.belmedex.mtclab.lab

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onAllNodesWithTag
import cn.belmedex.mtclab.AppTest
import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Before
import org.robolectric.Shadows.shadowOf

/** Lab tests start signed in as zhangwei (staff), on Home. */
abstract class LabAppTest : AppTest() {
    protected val lab get() = server.db.lab
    /**
     * The last six digits of nanoTime make a per-test suffix that keeps created titles and file
     * names apart on the shared server.
     */
    protected val tag = System.nanoTime().toString().takeLast(6)

    @Before fun signInFirst() {
        signIn("zhangwei", "lab-pass-1")
        waitForHome()
    }

    protected fun waitGone(text: String) =
        app.waitUntil(10_000) { app.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * The node must accept text input and contain the label, which keeps it apart from plain text
     * showing the same words.
     */
    protected fun field(label: String): SemanticsNodeInteraction =
        app.onNode(hasSetTextAction() and hasText(label, substring = true))

    /** Answers the document picker the screen just opened with [uri], whose bytes are [bytes] (null: unreadable). */
    protected fun pick(uri: String, bytes: ByteArray?) {
        val u = Uri.parse(uri)
        // The supplier is called when the app opens the URI. With null bytes it throws
        // FileNotFoundException, as for an unreadable file.
        shadowOf(app.activity.contentResolver).registerInputStreamSupplier(u) {
            bytes?.let(::ByteArrayInputStream) ?: throw FileNotFoundException(uri)
        }
        // A .pdf URI is picked through the scrolled-to PDF button, and any other URI through the
        // generic file button.
        if (uri.endsWith(".pdf")) app.onNodeWithText("上传 PDF").performScrollTo().performClick()
        else app.onNodeWithText("选择文件").performClick()
        val shadow = shadowOf(app.activity)
        // Skip what else was started for a result (the app's permission requests)
        val started = generateSequence { shadow.nextStartedActivityForResult }
            .first { it.intent.action == Intent.ACTION_OPEN_DOCUMENT }
        // The picker result is delivered as RESULT_OK with the URI as its data, as if the user had
        // chosen it.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(u))
        app.waitForIdle()
    }

    /**
     * The fetch is a plain request with no Authorization header, so the URL must be downloadable
     * as given.
     */
    protected fun fetch(url: String): ByteArray =
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
}
