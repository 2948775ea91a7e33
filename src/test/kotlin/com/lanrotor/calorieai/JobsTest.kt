/*
 * Drives MainActivity through Ui against a StubServer, one test per user job: sync, logging a
 * meal, adding a chosen or captured photo, editing, trash and restore, the dashboard, settings and
 * disconnect, plans, and a revoked session. Alongside the UI, other is a second logged-in
 * ApiRepository on the same server. It puts in data before or during a test and reads back what
 * the UI saved, so the assertions check the server's state and not only the screen.
 */
package com.lanrotor.calorieai

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.lanrotor.calorieai.data.ServerSettings
import com.lanrotor.calorieai.stubs.StubServer
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each job of the app, run from MainActivity against the stub server as a user would. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val server = StubServer(Ui.USER, Ui.PASSWORD)
    /**
     * Logs in when the test object is built, with its own preferences file, so its session is
     * separate from the UI's.
     */
    private val other = Ui.repository(server)

    @After
    fun stop() = server.stop()

    /**
     * Waits for the dashboard's meal count and then for any Syncing text to clear, so the first
     * clicks don't race the initial load.
     */
    private fun connected() = Ui.connect(server).waitFor("meals logged").waitGone("Syncing")

    @Test
    fun syncReloadsEntriesSettingsAndPlans() {
        val ui = connected()
        // These changes happen after the UI has loaded, so only the Sync click can bring them in.
        // The text "320 / 1800 kcal" proves that both the entry and the new target arrived.
        other.upsertEntry(Ui.meal("1", "Porridge", 320))
        other.saveSettings(ServerSettings(calorieTarget = "1800"))
        ui.click("Sync").waitFor("Porridge").waitFor("320 / 1800 kcal")
    }

    @Test
    fun logAMealAsksTheModelSavesItAndOpensHistory() {
        val ui = connected().click("Add")
            .type("Describe the meal, or attach a photo", "2 eggs and toast")
            .type("Amount / measure, e.g. 1 plate, 2 eggs", "1 plate")
            .click("Save and analyze")
            .waitFor("236 kcal")
        assertTrue(ui.shows("Move") || ui.shows("Edit"))
        // Opening Add again shows the confirmation of the last save, with the meal's description
        // and calories.
        ui.click("Add").waitFor("Saved. 2 eggs and toast · 236 kcal")
        // single() also proves that exactly one entry was saved. An array of food groups arrives
        // joined with ", ".
        val saved = other.getAppState().entries.single()
        assertEquals(236, saved.estimate.calories)
        assertEquals("protein, grains", saved.estimate.foodGroups)
    }

    @Test
    fun aChosenImageAndATakenPhotoGoToTheVisionModel() {
        // Choose image must start an ACTION_GET_CONTENT picker. The test plays the picker by
        // returning a content URI.
        val ui = connected().click("Add").click("Add photo").click("Choose image")
        val activity = shadowOf(ui.activity)
        val pick = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val uri = Uri.parse("content://com.example.gallery/meal.png")
        // A 4x3 PNG is registered under the URI, so the app reads real image bytes when it opens
        // the URI.
        shadowOf(ui.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(png(4, 3)))
        activity.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        ui.waitFor("meal.png").type("Describe the meal, or attach a photo", "salad").click("Save and analyze").waitFor("35 kcal")
        val chosen = other.getAppState().entries.single().visionEstimate
        // The chosen PNG reaches the server described as image/jpeg, still at 4x3 pixels.
        assertTrue(chosen.startsWith("Photo image/jpeg, "))
        assertTrue(chosen.contains("4x3 px"))

        // Take photo must start ACTION_IMAGE_CAPTURE. The test plays the camera by writing the
        // image into the app's cache and returning RESULT_OK with an empty Intent.
        ui.click("Add").click("Add photo").click("Take photo")
        val camera = activity.nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The file must be camera/photo.jpg under cacheDir, because the test expects the app to
        // read the capture from there. The bytes are PNG despite the .jpg name.
        File(ui.activity.cacheDir, "camera/photo.jpg").writeBytes(png(8, 6))
        activity.receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        // Waits until two Edit actions show, one for each saved meal.
        ui.waitFor("photo.jpg").click("Save and analyze").waitUntil("not saved") { ui.count("Edit") == 2 }
        val photo = other.getAppState().entries.first { it.imageName == "photo.jpg" }
        assertTrue(photo.imageIncluded)
        assertTrue(photo.visionEstimate.contains("8x6 px"))
    }

    /**
     * Encodes a blank RGB image of the given size as PNG bytes.
     */
    private fun png(width: Int, height: Int) = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    @Test
    fun editAnEntryFromHistory() {
        other.upsertEntry(Ui.meal("1", "Porridge", 320))
        // Edit opens the Draft Entry form. The typed name and calories must then show in the
        // history.
        val ui = connected().click("History").click("Edit").waitFor("Draft Entry")
            .type("Meal name", "Big porridge").type("Calories", "450")
            .click("Save changes").waitFor("Big porridge").waitFor("450 kcal")
        ui.click("Add").waitFor("Meal updated.")
        // Re-analysing gives a new estimate of 234 kcal, but the entry must keep id 1, so the edit
        // updates the entry rather than adding one.
        ui.click("History").click("Edit").type("Describe the meal, or attach a photo", "3 eggs")
            .click("Analyze again and save changes").waitFor("234 kcal")
        assertEquals("1", other.getAppState().entries.single().id)
        // Cancel leaves the edit form and returns to the new-meal form, whose button is Save and
        // analyze.
        ui.click("Edit").click("Cancel").waitFor("Save and analyze")
        assertFalse(ui.shows("Draft Entry"))
    }

    @Test
    fun historyMovesToTrashRestoresAndClears() {
        other.upsertEntry(Ui.meal("1", "Porridge", 320))
        other.upsertEntry(Ui.meal("2", "Soup", 150))
        other.upsertEntry(Ui.meal("3", "Bread", 80))
        // Each check ticks the checkbox of a row. The button's label counts the selection, so two
        // ticks give "Move 2 to trash".
        val ui = connected().click("History").check("Porridge").check("Soup").click("Move 2 to trash").waitFor("Trash")
        assertEquals(listOf("Bread"), other.getAppState().entries.map { it.estimate.mealName })
        // Only the first Restore is clicked, so two live entries result: Bread and one restored
        // meal.
        ui.click("Restore").waitUntil("not restored") { ui.count("Edit") == 2 }
        assertEquals(2, other.getAppState().entries.size)
        // Clearing the trash removes the meal still trashed and leaves the two live entries alone.
        ui.click("Clear trash").waitGone("Clear trash")
        assertEquals(0, other.getAppState().trash.size)
        assertEquals(2, other.getAppState().entries.size)
    }

    @Test
    fun dashboardShowsTodayTheWeekTheGoalAndMacros() {
        // Pasta is dated yesterday, so it must stay out of today's meals.
        other.upsertEntry(Ui.meal("1", "Porridge", 320))
        other.upsertEntry(Ui.meal("2", "Pasta", 700, LocalDate.now().minusDays(1)))
        other.saveSettings(ServerSettings(calorieTarget = "2000"))
        val ui = connected().waitFor("Porridge")
        // "320 / 2000 kcal · 16%" is today's 320 kcal against the 2000 target, which is exactly
        // 16%.
        listOf("320 kcal", "1 meals logged", "145 kcal", "Daily calorie goal", "320 / 2000 kcal  ·  16%", "Macros",
            "Today's meals", "Last 7 days").forEach { assertTrue(it, ui.shows(it)) }
        assertFalse(ui.shows("Pasta"))
    }

    @Test
    fun settingsSaveTheProfileAndDisconnectForgetsTheSession() {
        // click("High") picks the activity level. Once "Profile saved." has gone, the server must
        // hold height, target and level.
        val ui = connected().click("Settings").type("Height (cm)", "180").type("Daily kcal target", "2100")
            .click("High").click("Save").waitFor("Profile saved.")
        ui.waitGone("Profile saved.")
        val saved = other.getSettings()
        assertEquals(listOf("180", "2100", "High"), listOf(saved.heightCm, saved.calorieTarget, saved.activityLevel))
        // The dashboard must use the new target: 0 kcal eaten of 2100.
        ui.click("Home").waitFor("0 / 2100 kcal")
        ui.click("Settings").click("Disconnect").waitFor("Connect to your Calorie AI server")
        // Mode 0 is MODE_PRIVATE. After Disconnect, the app's calorie_ai preferences must no
        // longer hold the session cookie.
        val prefs = ui.activity.getSharedPreferences("calorie_ai", 0)
        assertFalse(prefs.contains("session_cookie"))
    }

    @Test
    fun plansAreGeneratedTunedSelectedAndDeleted() {
        other.saveSettings(ServerSettings(weightKg = "80", calorieTarget = "2000"))
        // With weight 80 and target 2000 set, generating makes exactly one plan, titled Plan 1.
        val ui = connected().click("Plan").click("Generate plan").waitFor("Plan updated.").waitFor("Daily target 2000 kcal")
        val first = other.getPlans().plans.single()
        assertEquals("Plan 1", first.title)
        // Tuning adds a second plan whose previousPlanId is the first plan's id and selects it,
        // while the first plan stays.
        ui.type("What should change?", "no fish").click("Tune plan").waitFor("Updated plan 2").waitFor("Tuned for: no fish")
        val tuned = other.getPlans()
        assertEquals(first.id, tuned.plans.last().previousPlanId)
        assertEquals(tuned.plans.last().id, tuned.selectedPlanId)
        // Clicking Plan 1 selects it on the server again.
        ui.click("Plan 1").waitFor("Tune Plan 1")
        assertEquals(first.id, other.getPlans().selectedPlanId)
        // Delete plan removes the selected Plan 1 and leaves only the tuned plan.
        ui.click("Delete plan").waitGone("Tune Plan 1")
        assertEquals(listOf("Updated plan 2"), other.getPlans().plans.map { it.title })
    }

    @Test
    fun aRefusedSessionReturnsToTheConnectScreen() {
        val ui = connected()
        // Clearing the stub's sessions revokes the UI's cookie, so the next Sync is refused and
        // the app must go back to the connect screen.
        server.sessions.clear()
        ui.click("Sync").waitFor("Connect to your Calorie AI server")
    }
}
