package cn.belmedex.mtclab.data

import cn.belmedex.mtclab.auth.SessionGuard
import cn.belmedex.mtclab.data.repository.AuthRepository
import cn.belmedex.mtclab.data.repository.MainRepository
import cn.belmedex.mtclab.di.AppModule
import cn.belmedex.mtclab.ui.viewmodel.AuthViewModel
import cn.belmedex.mtclab.util.Resource
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Rules of the data layer, driven through the classes as AppModule wires them: the ApiService
 * client sends `Authorization: Token <t>` and SessionGuard ends the session once, and only for a
 * 401 on a non-auth path; AuthViewModel refuses a blank field before any request.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // MTCLabApplication is not in the build yet
class DataLayerRulesTest {
    private val server = MockWebServer()
    private val ds by lazy { AppModule.provideDataStoreRepository(RuntimeEnvironment.getApplication()) }
    private val api by lazy { AppModule.provideApiService(AppModule.provideAuthInterceptor(ds)) }

    @Before fun start() {
        server.start()
        System.setProperty("mtclab.server", server.url("/workstation/").toString())
    }

    @After fun stop() {
        SessionGuard.clearNotice()
        server.shutdown()
        System.clearProperty("mtclab.server")
    }

    @Test fun a401EndsTheSessionOnceAndNeverOnAnAuthPath() = runBlocking {
        val token = "dl-" + System.nanoTime()
        ds.saveToken(token)
        var expired = 0
        SessionGuard.install({ runBlocking { ds.token.first() } }, { expired++ })
        val bad = MockResponse().setResponseCode(401).setBody("""{"error":{"code":"E_AUTH","message":"用户名或密码错误"}}""")

        // A wrong password answers 401 on auth/login/: an error for the form, not a sign-out.
        server.enqueue(bad)
        val login = AuthRepository(api, ds).login("alice", "wrong")
        assertEquals("用户名或密码错误", (login as Resource.Error).message)
        val sent = server.takeRequest()
        assertEquals("/workstation/api/v1/auth/login/", sent.path)
        assertEquals("Token $token", sent.getHeader("Authorization"))
        assertEquals(0, expired)

        // Two 401s for the current token elsewhere: one sign-out, one notice.
        server.enqueue(bad)
        server.enqueue(bad)
        val main = MainRepository(api)
        assertTrue(main.getTasks() is Resource.Error)
        assertTrue(main.getTasks() is Resource.Error)
        assertEquals(1, expired)
        assertEquals(SessionGuard.MESSAGE, SessionGuard.notice.value)
    }

    @Test fun loginWithABlankFieldAsksForBothAndSendsNothing() {
        val vm = AuthViewModel(AuthRepository(api, ds), ds)
        vm.login("alice", "  ")
        assertEquals("请输入用户名和密码", vm.loginState.value.error)
        assertTrue(!vm.loginState.value.isLoading)
        assertEquals(0, server.requestCount)
        vm.clearLoginError()
        assertNull(vm.loginState.value.error)
    }
}
