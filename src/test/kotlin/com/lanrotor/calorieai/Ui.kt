package com.lanrotor.calorieai

import android.app.Activity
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
import com.lanrotor.calorieai.stubs.StubServer
import java.io.File
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Drives the Compose screens of a running activity the way a user would, through semantics. */
class Ui(val activity: Activity) {
    private fun roots(): List<RootForTest> {
        val views = ReflectionHelpers.callInstanceMethod<List<View>>(WindowManagerGlobal.getInstance(), "getWindowViews")
        fun find(view: View): List<RootForTest> = when (view) {
            is RootForTest -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it)) }
            else -> emptyList()
        }
        return views.filter { it.isAttachedToWindow }.flatMap { find(it) }
    }

    fun nodes(): List<SemanticsNode> {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { walk(it) }
        return roots().flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }.orEmpty()

    fun texts(): List<String> = nodes().map { it.text() }.filter { it.isNotEmpty() }

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /** Waits, running the main looper, until a shown text contains [text]. */
    fun waitFor(text: String, seconds: Int = 20): Ui {
        repeat(seconds * 25) {
            idle()
            if (texts().any { text in it }) return this
            Thread.sleep(20)
        }
        fail("\"$text\" not shown; shown: ${texts()}")
        return this
    }

    fun shows(text: String) = texts().any { text in it }

    private fun node(text: String, index: Int) = nodes().filter { it.text() == text }.getOrNull(index)
        ?: throw AssertionError("no \"$text\" ($index) in ${texts()}")

    /** Clicks the [index]th node showing exactly [text], or the clickable around it. */
    fun click(text: String, index: Int = 0): Ui {
        var node: SemanticsNode? = node(text, index)
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        return this
    }

    /** Clicks the checkbox in the row that shows [text]. */
    fun check(text: String): Ui {
        var row: SemanticsNode? = node(text, 0)
        while (row != null && row.children.none { it.config.contains(SemanticsProperties.ToggleableState) }) row = row.parent
        row!!.children.first { it.config.contains(SemanticsProperties.ToggleableState) }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        return this
    }

    /** Replaces the text of the field labelled [label]. */
    fun type(label: String, value: String): Ui {
        var node: SemanticsNode? = node(label, 0)
        while (node != null && node.config.getOrNull(SemanticsActions.SetText) == null) node = node.parent
        node!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
        return this
    }

    fun screenshot(name: String): File {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return File("target/screenshots/$name.png").apply {
            parentFile!!.mkdirs()
            outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    companion object {
        /** Starts MainActivity and connects it to [server] on the connect screen. */
        fun connect(server: StubServer, password: String = PASSWORD): Ui {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            return Ui(activity).waitFor("Connect")
                .type("Server URL", server.url)
                .type("Username", USER)
                .type("Password", password)
                .click("Connect")
        }

        const val USER = "demo"
        const val PASSWORD = "secret"
    }
}
