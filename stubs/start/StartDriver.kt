/*
 * The start driver: stands in for the user's screen and finger. Runs MainActivity under
 * Robolectric with the stand-ins (AppHost) and follows the plain-text steps file named by
 * -Dsteps=..., one step a line:
 *   type <field label>=<text>   tap <text> (waits until it is enabled)   icon <description> (taps a control known by its
 *   description only)   see <text>   dump (descriptions in [])   shot <name>   back   google <e-mail>
 *   scan <code> (the code the scanner stand-in reads next)
 *   ime <field label> (the keyboard's action key: Search, Done...)   wait <ms> (lets that time pass)
 *   sent (prints what the app asked other apps to do since the last sent)
 *   counters <copier id> <copia B/N> <impresión B/N> <copia color> <impresión color>
 *   plotter on|off (switches the LS201 stand-in)
 * Blank lines and lines starting with # are skipped. Screenshots go to target/shots/<name>.png and
 * hold every window on screen (dialogs too).
 * Not a test: README's start command runs it alone with -Dtest=StartDriver.
 */
package com.quameto.stubs

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.view.Gravity
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.quameto.testing.node
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A phone's screen: Robolectric's default 320x470 dp leaves the counting screen's save button
// below the window. The width stays 320 dp: on a wider screen a dialog window, measured first at the
// platform's preferred dialog width (320 dp), never settles under Robolectric once it holds a text
// field (robolectric/robolectric#8460), so dialogs with text fields would freeze the run.
@Config(qualifiers = "w320dp-h891dp")
class StartDriver {
    @get:Rule
    val compose = createEmptyComposeRule(Dispatchers.Main)

    /** The shared wait-and-scroll lookup, failing with every text on screen. */
    private fun node(matcher: SemanticsMatcher) =
        runCatching { compose.node(matcher) }.getOrElse { error("not on screen: $matcher\n${texts().joinToString("\n")}") }

    private fun texts(): List<String> = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
        generateSequence(listOf(root)) { level -> level.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten()
            .flatMap { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
                    node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
            }
    }

    /** Action, type, package, recipients and file (name, size) of each intent the app started since the last call. */
    private fun sent() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed().forEach { started ->
            val intent = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: started
            println("  ${intent.action} type=${intent.type} package=${intent.`package`} recipients=${intent.getStringArrayExtra(Intent.EXTRA_EMAIL)?.joinToString().orEmpty()}")
            val file = intent.data ?: intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java) ?: return@forEach
            app.contentResolver.query(file, null, null, null, null)?.use { row ->
                row.moveToFirst()
                println("  file ${row.getString(row.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))}, ${row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE))} bytes")
            }
        }
    }

    /** Draws every window on screen, each at its place, into target/shots/<name>.png. */
    private fun shot(activity: Activity, name: String) {
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }.forEach { window ->
            val params = window.layoutParams as WindowManager.LayoutParams
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            // Robolectric leaves every window at 0,0: place it by its gravity, as the window manager does.
            val place = Rect().also { Gravity.apply(params.gravity, window.width, window.height, Rect(0, 0, bitmap.width, bitmap.height), it) }
            canvas.save()
            // Only gravity places the window here. The window manager also offsets a window by
            // params.x and params.y, but this drawing ignores them.
            canvas.translate(place.left.toFloat(), place.top.toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        val file = File("target/shots/$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  ${file.path}")
    }

    @Test
    fun run() {
        val steps = File(System.getProperty("steps") ?: error("give the steps file with -Dsteps=...")).readLines()
        FenixBackendStub().use { backend -> SnmpAgentStub(backend).use { copiers ->
            val scenario = AppHost.launch(backend)
            for (line in steps.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
                println("> $line")
                val verb = line.substringBefore(' ')
                val arg = line.substringAfter(' ', "")
                when (verb) {
                    "type" -> node(hasSetTextAction() and hasText(arg.substringBefore('='))).performTextReplacement(arg.substringAfter('='))
                    "tap" -> node(hasText(arg) and hasClickAction() and isEnabled()).performClick()
                    "icon" -> node(hasContentDescription(arg) and hasClickAction() and isEnabled()).performClick()
                    "ime" -> node(hasSetTextAction() and hasText(arg)).apply { performClick() }.performImeAction()
                    "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(arg.toLong()))
                    "sent" -> sent()
                    "see" -> node(hasText(arg, substring = true))
                    "dump" -> texts().forEach { println("  $it") }
                    "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    "google" -> GoogleSignInStub.account = arg
                    "scan" -> BarcodeScannerStub.code = arg
                    "plotter" -> Ls201Stub.switch(arg == "on")
                    "counters" -> arg.split(' ').map(String::toLong).let { n ->
                        copiers.setCounters(n[0].toInt(), mapOf("copia_bn" to n[1], "impresion_bn" to n[2], "copia_color" to n[3], "impresion_color" to n[4]))
                    }
                    "shot" -> scenario.onActivity { shot(it, arg) }
                    else -> error("unknown step: $line")
                }
                compose.waitForIdle()
            }
        } }
    }
}
