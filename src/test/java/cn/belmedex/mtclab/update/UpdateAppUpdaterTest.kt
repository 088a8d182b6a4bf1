/*
 * Drives the AppUpdater singleton against a MockWebServer whose address is put in the
 * mtclab.server system property, and watches its state flow. Responses are queued in the order the
 * updater requests them: the manifest first, then the package. The test polls the state instead of
 * reading results from check and download. AppUpdater's state lasts across tests, so setup calls
 * dismiss and each test ends with it.
 */
package cn.belmedex.mtclab.update

import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * AppUpdater against a stand-in server: a newer `app/latest.json` is offered, its package is
 * downloaded and checked against sha256; the current version reads as up to date.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // MTCLabApplication is not in the build yet
class UpdateAppUpdaterTest {
    private val server = MockWebServer()
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before fun start() {
        server.start()
        // The base ends in a slash, so the relative paths app/latest.json and the manifest's url
        // resolve under /workstation/, as the request-path assertions expect.
        System.setProperty("mtclab.server", server.url("/workstation/").toString())
        // Resets the singleton so that a state left over from an earlier test cannot satisfy
        // awaitState at once.
        AppUpdater.dismiss()
    }

    @After fun stop() {
        server.shutdown()
        System.clearProperty("mtclab.server")
    }

    /**
     * Polls every 20 ms for up to 10 s; on timeout the error reports the last state seen.
     */
    private fun awaitState(pred: (AppUpdater.State) -> Boolean): AppUpdater.State {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            val s = AppUpdater.state.value
            if (pred(s)) return s
            Thread.sleep(20)
        }
        throw AssertionError("state stayed ${AppUpdater.state.value}")
    }

    @Test fun newerVersionIsOfferedDownloadedAndVerified() {
        // 200,000 bytes cycling through 0..250 (index % 251), hashed to 64 lowercase hex
        // characters, the form the manifest's sha256 field carries.
        val apk = ByteArray(200_000) { (it % 251).toByte() }
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        server.enqueue(MockResponse().setBody(
            """{"versionCode":204,"versionName":"2.0.4","url":"app/mtclab-2.0.4.apk","sha256":"$sha","size":${apk.size},"notes":"修复","date":"2026-12-01"}"""))
        server.enqueue(MockResponse().setBody(Buffer().write(apk)))

        AppUpdater.check(ctx, true)
        val offered = awaitState { it is AppUpdater.State.Available } as AppUpdater.State.Available
        assertEquals("2.0.4", offered.info.versionName)
        // The manifest request is taken only after the Available state, so it is the first request
        // the server received.
        assertEquals("/workstation/app/latest.json", server.takeRequest().path)

        AppUpdater.download(ctx, offered.info)
        // Waiting for Failed as well ends the wait early on a bad download or checksum, and the
        // assertion message then shows that state.
        val ready = awaitState { it is AppUpdater.State.Ready || it is AppUpdater.State.Failed }
        assertTrue("download failed: $ready", ready is AppUpdater.State.Ready)
        assertEquals("/workstation/app/mtclab-2.0.4.apk", server.takeRequest().path)
        // The file in Ready must match the served bytes exactly.
        assertArrayEquals(apk, (ready as AppUpdater.State.Ready).file.readBytes())
        AppUpdater.dismiss()
    }

    @Test fun currentVersionIsUpToDate() {
        // Compared with the other test, versionCode 204 is offered and 203 is not.
        server.enqueue(MockResponse().setBody("""{"versionCode":203,"versionName":"2.0.3","url":"app/x.apk"}"""))
        AppUpdater.check(ctx, true)
        awaitState { it is AppUpdater.State.UpToDate }
        AppUpdater.dismiss()
    }
}
