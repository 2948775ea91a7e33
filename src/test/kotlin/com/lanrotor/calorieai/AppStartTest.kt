/*
 * Runs MainActivity with native graphics against a StubServer. A meal stored through a second
 * repository session must show on the dashboard after connecting, and a wrong password must show
 * the server's error text.
 */
package com.lanrotor.calorieai

import com.lanrotor.calorieai.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The app's start: MainActivity, its connect screen and the dashboard, against the stub server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    private val server = StubServer(Ui.USER, Ui.PASSWORD)

    @After
    fun stop() = server.stop()

    @Test
    fun connectShowsTheServersDataOnTheDashboard() {
        // The meal is stored before MainActivity starts, so the dashboard must show it on its
        // first load.
        Ui.repository(server).upsertEntry(Ui.meal("1", "Porridge", 320))

        val ui = Ui.connect(server).waitFor("Porridge")
        assertTrue(ui.shows("320 kcal"))
        assertTrue(ui.shows("1 meals logged"))
        assertTrue(ui.screenshot("dashboard").length() > 0)
    }

    @Test
    fun aWrongPasswordShowsTheServersError() {
        Ui.connect(server, password = "wrong").waitFor("Invalid username or password.")
    }
}
