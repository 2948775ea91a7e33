/*
 * Drives the app's Compose UI without a Compose test rule. It finds the Compose roots in all
 * attached windows, walks their unmerged semantics trees and matches nodes by their text. Actions
 * invoke a node's own semantics actions (OnClick, SetText) instead of touch events and then
 * advance the main looper. Each action returns the same Ui, so calls chain. Waits poll for up to
 * 1000 rounds and fail with every text on screen. The companion starts MainActivity and logs in
 * through the connect screen, or opens a second repository session for putting in data.
 */
package com.lanrotor.calorieai

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.lanrotor.calorieai.data.ApiRepository
import com.lanrotor.calorieai.data.MealEntry
import com.lanrotor.calorieai.data.NutritionEstimate
import com.lanrotor.calorieai.stubs.StubServer
import java.io.File
import java.time.Duration
import java.time.LocalDate
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Drives the Compose screens of a running activity the way a user would, through semantics. */
class Ui(val activity: Activity) {
    private fun roots(): List<RootForTest> {
        // WindowManagerGlobal keeps every window's root view, and getWindowViews is hidden API, so
        // it is called by reflection. Dialogs live in windows of their own, so their Compose roots
        // are found as well.
        val views = ReflectionHelpers.callInstanceMethod<List<View>>(WindowManagerGlobal.getInstance(), "getWindowViews")
        // Depth-first: a RootForTest is taken as a whole, and any other ViewGroup is searched
        // through its children.
        fun find(view: View): List<RootForTest> = when (view) {
            is RootForTest -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it)) }
            else -> emptyList()
        }
        // Detached windows are skipped, so nodes of closed dialogs don't match.
        return views.filter { it.isAttachedToWindow }.flatMap { find(it) }
    }

    fun nodes(): List<SemanticsNode> {
        // Pre-order walk, so every node comes before its children and tree order is kept; check()
        // depends on this.
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { walk(it) }
        return roots().flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /**
     * The Text property is a list of strings, joined here with ", ". A node without Text gives an
     * empty string.
     */
    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }.orEmpty()

    fun texts(): List<String> = nodes().map { it.text() }.filter { it.isNotEmpty() }

    /**
     * Advances the main looper's clock by 20 ms and runs everything that falls due in that time.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /** Runs the main looper until [done] holds. */
    fun waitUntil(what: String, done: () -> Boolean): Ui {
        // Each round advances the looper by 20 ms and then sleeps 20 ms of real time, leaving room
        // for work on other threads. After 1000 rounds, fail throws.
        repeat(1000) {
            idle()
            if (done()) return this
            Thread.sleep(20)
        }
        fail("$what; shown: ${texts()}")
        return this
    }

    /**
     * Matches by substring, so waitFor("meals logged") holds once "1 meals logged" shows.
     */
    fun waitFor(text: String) = waitUntil("\"$text\" not shown") { shows(text) }

    fun waitGone(text: String) = waitUntil("\"$text\" still shown") { !shows(text) }

    /**
     * count needs an exact match, while shows accepts any text that contains the argument.
     */
    fun count(text: String) = texts().count { it == text }

    fun shows(text: String) = texts().any { text in it }

    /**
     * Needs an exact match; index picks among duplicates in tree order. A missing node fails with
     * the current texts.
     */
    private fun node(text: String, index: Int) = nodes().filter { it.text() == text }.getOrNull(index)
        ?: throw AssertionError("no \"$text\" ($index) in ${texts()}")

    /** Clicks the [index]th node showing exactly [text], or the clickable around it. */
    fun click(text: String, index: Int = 0): Ui {
        // In the unmerged tree a label is a child of its button, so the loop climbs to the nearest
        // ancestor with OnClick. If there is none, node ends as null and the !! throws.
        var node: SemanticsNode? = node(text, index)
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        return this
    }

    /** Clicks the checkbox in the row that shows [text]: the last one before it. */
    fun check(text: String): Ui {
        val all = nodes()
        // Takes the nodes before the first exact match of the text and picks the last toggleable
        // one among them, so the checkbox must come before its text in tree order. A missing text
        // makes indexOfFirst give -1, and subList then throws.
        val checkbox = all.subList(0, all.indexOfFirst { it.text() == text })
            .last { it.config.contains(SemanticsProperties.ToggleableState) }
        checkbox.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        return this
    }

    /** Replaces the text of the field labelled [label]. */
    fun type(label: String, value: String): Ui {
        // Climbs from the label to the nearest ancestor that accepts SetText, which is the field
        // itself.
        var node: SemanticsNode? = node(label, 0)
        while (node != null && node.config.getOrNull(SemanticsActions.SetText) == null) node = node.parent
        node!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
        return this
    }

    fun screenshot(name: String): File {
        val view = activity.window.decorView
        // Draws the decor view at its laid-out size. A view with zero width or height makes
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and missing folders are created.
        return File("target/screenshots/$name.png").apply {
            parentFile!!.mkdirs()
            outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    companion object {
        /** Starts MainActivity and connects it to [server] on the connect screen. */
        fun connect(server: StubServer, password: String = PASSWORD): Ui {
            // setup() takes the activity up to visible. The form is then filled and submitted, but
            // the result is not awaited; callers wait for whatever should follow.
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            return Ui(activity).waitFor("Connect")
                .type("Server URL", server.url)
                .type("Username", USER)
                .type("Password", password)
                .click("Connect")
        }

        /** A second session on [server], through the app's own ApiRepository, to put in and read back data. */
        fun repository(server: StubServer): ApiRepository {
            // A separate preferences file keeps this session's cookie apart from the app's own.
            // The cookie that login returns is stored with the URL by saveConfig.
            val repository = ApiRepository(RuntimeEnvironment.getApplication().getSharedPreferences("other", Context.MODE_PRIVATE))
            repository.saveConfig(server.url, repository.login(server.url, USER, PASSWORD))
            return repository
        }

        /**
         * Only id, name, calories and date vary. Time, meal type, amount and macros are fixed, and
         * no image is attached.
         */
        fun meal(id: String, name: String, calories: Int, date: LocalDate = LocalDate.now()) = MealEntry(
            id, date.toString(), "08:00", "Breakfast", name.lowercase(), "1 bowl", false, "", "",
            NutritionEstimate(name, calories, 12, 50, 8),
        )

        const val USER = "demo"
        const val PASSWORD = "secret"
    }
}
