package com.lanrotor.calorieai

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.lanrotor.calorieai.data.ApiRepository
import com.lanrotor.calorieai.data.MealEntry
import com.lanrotor.calorieai.data.NutritionEstimate
import com.lanrotor.calorieai.stubs.StubServer
import java.time.LocalDate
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
        val context = RuntimeEnvironment.getApplication()
        val seeder = ApiRepository(context.getSharedPreferences("seed", Context.MODE_PRIVATE))
        seeder.saveConfig(server.url, seeder.login(server.url, Ui.USER, Ui.PASSWORD))
        val estimate = NutritionEstimate("Porridge", 320, 12, 50, 8)
        seeder.upsertEntry(MealEntry("1", LocalDate.now().toString(), "08:00", "Breakfast", "oats", "1 bowl", false, "", "", estimate))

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
