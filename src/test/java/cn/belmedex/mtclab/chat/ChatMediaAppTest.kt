package cn.belmedex.mtclab.chat

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import android.util.Base64
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import cn.belmedex.mtclab.AppTest
import coil.Coil
import coil.ImageLoader
import coil.intercept.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.ChatMessage

/** Chat media tests start signed in as zhangwei, in the direct chat with lina (conv 1). */
abstract class ChatMediaAppTest : AppTest() {
    protected val ctx: Application get() = ApplicationProvider.getApplicationContext()
    protected val chat get() = server.db.chat

    /** What Coil was asked to load. */
    protected val loaded = mutableListOf<Any>()

    @Before fun openChatWithLina() {
        Robolectric.setupContentProvider(ChatMediaProvider::class.java, ChatMediaProvider.AUTHORITY)
        // Coil's crossfade runs on SystemClock, which stands still under Robolectric: without it.
        Coil.setImageLoader(ImageLoader.Builder(ctx).components {
            add(Interceptor { chain -> loaded += chain.request.data; chain.proceed(chain.request.newBuilder().crossfade(false).build()) })
        }.build())
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)
        signIn("zhangwei", "lab-pass-1")
        waitForHome()
        open("chat/1")
        waitForDesc("聊天信息")
    }

    fun waitForDesc(desc: String, ms: Long = 10_000) =
        app.waitUntil(ms) { app.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty() }

    fun waitForToast(text: String) = app.waitUntil(10_000) {
        app.onAllNodesWithText("聊天信息").fetchSemanticsNodes()
        ShadowToast.getTextOfLatestToast() == text
    }

    /** Opens the "+" panel and taps [button] (相册 / 文件). */
    fun panel(button: String) {
        app.onAllNodesWithContentDescription("更多").onFirst().performClick()
        app.onNodeWithText(button).performClick()
    }

    /** Answers the picker the screen just opened (photo picker or documents) with [result]. */
    fun answerPicker(result: Intent) {
        val shadow = shadowOf(app.activity)
        val started = generateSequence { shadow.nextStartedActivityForResult }.first {
            it.intent.action in setOf(MediaStore.ACTION_PICK_IMAGES, Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_GET_CONTENT)
        }
        shadow.receiveResult(started.intent, Activity.RESULT_OK, result)
        app.waitForIdle()
    }

    /** Waits (real time) until the server holds a message from zhangwei matching [what]. */
    fun awaitSent(what: (ChatMessage) -> Boolean): ChatMessage {
        var found: ChatMessage? = null
        app.waitUntil(15_000) {
            app.onAllNodesWithText("聊天信息").fetchSemanticsNodes()
            found = synchronized(server.db) { chat.messages.lastOrNull { it.sender == 1 && what(it) } }
            found != null
        }
        return found!!
    }

    fun fileOf(m: ChatMessage) = synchronized(server.db) { chat.files.first { it.id == m.file } }

    /** lina calls the server: POST [path] with [body] (JSON or a form). */
    fun asLina(path: String, body: RequestBody) {
        val token = synchronized(server.db) { server.db.issueToken(server.db.users.first { it.username == "lina" }) }
        OkHttpClient().newCall(Request.Builder().url(root + "api/v1/" + path).header("Authorization", "Token $token")
            .post(body).build()).execute().use { assertTrue(it.isSuccessful) }
    }

    /** lina uploads [bytes] to conv 1 (as the app's upload does) and the message id comes back. */
    fun linaUploads(name: String, mime: String, bytes: ByteArray, kind: String? = null, duration: String? = null): Int {
        val form = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("conv", "1")
            .addFormDataPart("cid", "lina${System.nanoTime()}".take(20))
            .addFormDataPart("file", name, bytes.toRequestBody(mime.toMediaType()))
        kind?.let { form.addFormDataPart("kind", it) }
        duration?.let { form.addFormDataPart("duration", it) }
        asLina("chat/upload/", form.build())
        return synchronized(server.db) { chat.messages.last { it.sender == 2 }.id }
    }

    companion object {
        /** A 1x1 PNG. */
        val PNG: ByteArray = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0)
    }
}
