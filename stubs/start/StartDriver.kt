/*
 * The start driver: stands in for the user's screen and finger. Runs MainActivity under
 * Robolectric with the stand-ins (AppHost) and follows the plain-text steps file named by
 * -Dsteps=..., one step a line:
 *   type <field label>=<text>   tap <text>   see <text>   dump   shot <name>   back   google <e-mail>
 *   scan <code> (the code the scanner stand-in reads next)
 *   counters <copier id> <copia B/N> <impresión B/N> <copia color> <impresión color>
 *   plotter on|off (switches the LS201 stand-in)
 * Blank lines and lines starting with # are skipped. Screenshots go to target/shots/<name>.png.
 * Not a test: README's start command runs it alone with -Dtest=StartDriver.
 */
package com.quameto.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.quameto.testing.node
import java.io.File
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A phone's screen: Robolectric's default 320x470 dp leaves the counting screen's save button
// below the window.
@Config(qualifiers = "w411dp-h891dp")
class StartDriver {
    @get:Rule
    val compose = createEmptyComposeRule(Dispatchers.Main)

    /** The shared wait-and-scroll lookup, failing with every text on screen. */
    private fun node(matcher: SemanticsMatcher) =
        runCatching { compose.node(matcher) }.getOrElse { error("not on screen: $matcher\n${texts().joinToString("\n")}") }

    private fun texts(): List<String> = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
        generateSequence(listOf(root)) { level -> level.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten()
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) }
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
                    "tap" -> node(hasText(arg) and hasClickAction()).performClick()
                    "see" -> node(hasText(arg, substring = true))
                    "dump" -> texts().forEach { println("  $it") }
                    "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    "google" -> GoogleSignInStub.account = arg
                    "scan" -> BarcodeScannerStub.code = arg
                    "plotter" -> Ls201Stub.switch(arg == "on")
                    "counters" -> arg.split(' ').map(String::toLong).let { n ->
                        copiers.setCounters(n[0].toInt(), mapOf("copia_bn" to n[1], "impresion_bn" to n[2], "copia_color" to n[3], "impresion_color" to n[4]))
                    }
                    "shot" -> scenario.onActivity { activity ->
                        val view = activity.window.decorView
                        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                        view.draw(Canvas(bitmap))
                        val file = File("target/shots/$arg.png").apply { parentFile!!.mkdirs() }
                        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        println("  ${file.path}")
                    }
                    else -> error("unknown step: $line")
                }
                compose.waitForIdle()
            }
        } }
    }
}
