/*
 * Checks how ApiRepository turns a server's refusals into exceptions: an expired session cookie, a
 * wrong password, and a login reply that carries no session cookie. The first two tests use a
 * StubServer built with the demo credentials, which is stopped after each test. The third uses a
 * bare JDK HttpServer, so the missing cookie is the only thing that can fail the login.
 */
package com.lanrotor.calorieai

import android.content.Context
import com.lanrotor.calorieai.data.ApiRepository
import com.lanrotor.calorieai.data.UnauthorizedException
import com.lanrotor.calorieai.stubs.StubServer
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** ApiRepository's answers to the server's refusals. */
@RunWith(RobolectricTestRunner::class)
class ApiRepositoryTest {
    private val server = StubServer(Ui.USER, Ui.PASSWORD)
    private val repository = ApiRepository(RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE))

    @After
    fun stop() = server.stop()

    @Test
    fun aRefusedSessionIsUnauthorized() {
        // The cookie comes from no login, so the stub refuses it, and getAppState must report that
        // refusal as UnauthorizedException rather than as a generic error.
        repository.saveConfig(server.url, "calorie_ai_session=expired")
        assertThrows(UnauthorizedException::class.java) { repository.getAppState() }
    }

    @Test
    fun aFailedLoginCarriesTheServersMessage() {
        // The URL ends in a slash, and the exception's message must be the server's own text,
        // unchanged.
        val error = assertThrows(IllegalStateException::class.java) { repository.login(server.url + "/", Ui.USER, "wrong") }
        assertEquals("Invalid username or password.", error.message)
    }

    @Test
    fun aLoginWithoutACookieFails() {
        // Port 0 lets the system pick a free port. Every path gets a 200 with the two-byte body {}
        // and no Set-Cookie header.
        val bare = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        bare.createContext("/") { exchange -> exchange.sendResponseHeaders(200, 2); exchange.responseBody.use { it.write("{}".toByteArray()) } }
        bare.start()
        try {
            val error = assertThrows(IllegalStateException::class.java) {
                repository.login("http://127.0.0.1:${bare.address.port}", Ui.USER, Ui.PASSWORD)
            }
            assertEquals("No session cookie received from server", error.message)
        } finally {
            bare.stop(0)
        }
    }
}
