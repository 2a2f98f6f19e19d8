/*
 * Drives the Taller screen end to end under Robolectric against a fresh backend stub, logged in as
 * the administrator before the screen is composed. The tests walk the user's path through the UI
 * with the tap, type and see helpers. They then check results on screen, in the stub printer's
 * jobs, in the intents the screen starts and in the paths it hands to its open callback. Started
 * intents are read back one per call, in the order they were started.
 */
package com.quameto.feature.taller

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ApplicationProvider
import com.quameto.core.network.FenixRepository
import com.quameto.stubs.FenixBackendStub
import com.quameto.stubs.PrinterStub
import com.quameto.testing.forgetFileProviderRoots
import com.quameto.testing.node
import com.quameto.testing.see
import com.quameto.testing.tap
import com.quameto.testing.type
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TallerScreenTest {
    @get:Rule
    val compose = createComposeRule(Dispatchers.Main)
    /**
     * JUnit builds a new instance of this class for each test, so every test gets its own backend
     * and repository.
     */
    private val backend = FenixBackendStub()
    private val repository = FenixRepository(backend.baseUrl)
    /**
     * Collects each path the screen passes to its second argument; the reprint test expects
     * exactly one.
     */
    private val opened = mutableListOf<String>()

    @Before
    fun open() {
        // Must run before this test shares any PDF, so the share finds this test's cache
        // directory.
        forgetFileProviderRoots()
        // runBlocking makes the login finish before setContent, so the screen is composed with the
        // repository already logged in.
        runBlocking { repository.login("admin", "fenix123") }
        compose.setContent { TallerScreen(repository, { opened += it }) }
    }

    @After
    fun stop() = backend.close()

    /**
     * Each call takes the next activity start Robolectric recorded and unwraps the intent carried
     * in EXTRA_INTENT, as a chooser does; the !! fails the test if that start carries none. Calls
     * must follow the order in which the buttons were tapped.
     */
    private fun startedIntent(): Intent =
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

    @Test
    fun createsAnOrderWithANewModelAndPrintsAndSharesItsPdf() {
        compose.tap("Abrir formulario rápido")
        compose.type("Cliente", "0912345678")
        compose.tap("Buscar cliente")
        compose.tap("Seleccionar")
        compose.type("Falla reportada", "No enciende")
        compose.type("Buscar modelo", "Motorola Moto G84")
        compose.tap("Crear modelo nuevo")
        compose.tap("Guardar modelo")
        compose.see("✓ Motorola Moto G84")

        compose.type("Buscar en catálogo", "pantalla")
        compose.tap("Buscar ítem")
        compose.tap("+ Pantalla Samsung A15 · $57.5")
        compose.see("Total: $57.5")
        compose.tap("Generar orden")
        // The number is OT-000004 because a fresh seed already holds three orders, as the
        // dashboard test counts.
        compose.see("Orden OT-000004 creada")

        compose.tap("Imprimir termica")
        // The tap does not wait for the print job, so the loop idles Compose and polls the stub
        // printer for up to ten seconds.
        compose.waitUntil(10_000) { compose.waitForIdle(); PrinterStub.jobs.isNotEmpty() }
        // A PDF file starts with the bytes %PDF-, so the first five bytes show the job is a PDF
        // document.
        assertEquals("%PDF-", String(PrinterStub.jobs.last().document, 0, 5))
        compose.tap("WhatsApp")
        compose.waitForIdle()
        assertEquals("com.whatsapp", startedIntent().`package`)
        // The button label carries the client's address, and the mail intent must list exactly
        // that one recipient.
        compose.tap("Correo: juan.andrade@correo.ec")
        compose.waitForIdle()
        assertEquals("juan.andrade@correo.ec", startedIntent().getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        compose.tap("Ver PDF")
        compose.waitForIdle()
        assertEquals("application/pdf", startedIntent().type)
    }

    @Test
    fun searchesOrdersAndShowsDetailAndReprint() {
        compose.tap("Administrar")
        compose.type("Texto cliente/equipo/orden", "iphone")
        compose.tap("Listar órdenes")
        compose.see("Órdenes (1)")
        compose.tap("Detalle")
        compose.see("No carga")
        compose.tap("Reimprimir")
        compose.see("Reimpresión de OT-000002 generada.")
        // runOnIdle checks only after pending work has settled, so the open callback has been
        // called by then.
        compose.runOnIdle { assertTrue(opened.single().startsWith("/api/documentos/")) }
    }

    @Test
    fun marksRepaired() {
        compose.tap("Administrar")
        compose.tap("Listar órdenes")
        // The match needs a click action, so only a clickable node with the client's name is
        // taken.
        compose.node(hasText("María Fernanda Andrade") and hasClickAction()).performClick()
        compose.type("Motivo del cambio", "Cambio de puerto de carga")
        compose.tap("REPARADO")
        compose.see("Orden OT-000002 marcada como REPARADO.")
    }

    @Test
    fun notRepairedNeedsAReasonAndVoidingLocksTheOrder() {
        compose.tap("Administrar")
        compose.tap("Listar órdenes")
        compose.node(hasText("María Fernanda Andrade") and hasClickAction()).performClick()
        // "corto" has 5 characters, under the 10 that NO REPARADO needs, so the status stays as it
        // was and the message is shown.
        compose.type("Motivo del cambio", "corto")
        compose.tap("NO REPARADO")
        compose.see("Para NO REPARADO el motivo es obligatorio y debe tener mínimo 10 caracteres.")
        // This reason has 31 characters, enough for NO REPARADO.
        compose.type("Motivo del cambio", "Cliente no autoriza el repuesto")
        compose.tap("NO REPARADO")
        compose.see("Orden OT-000002 marcada como NO REPARADO.")

        // The reason is replaced before ANULAR, which leaves the order in a final state.
        compose.type("Motivo del cambio", "Ingresada por error del asesor")
        compose.tap("ANULAR")
        compose.see("Estado final: las acciones de cambio de estado están bloqueadas.")
        // Found with node rather than tap, because tap matches only enabled nodes and would wait
        // out its ten seconds here.
        compose.node(hasText("REPARADO") and hasClickAction()).assertIsNotEnabled()
    }

    /** Picks a day in the date picker of the field, moving back from the current month. */
    private fun pickDate(field: String, date: LocalDate) {
        compose.node(hasContentDescription(field) and hasClickAction()).performClick()
        val today = LocalDate.now()
        // Counts the months back from today. From a March back to the November of the year before,
        // that is 1 × 12 + 3 − 11 = 4 clicks. For a month after today the count is negative, and
        // repeat then clicks nothing.
        repeat((today.year - date.year) * 12 + today.monthValue - date.monthValue) {
            compose.node(hasContentDescription("Change to previous month")).performClick()
        }
        // Locale.US month names match the picker's English labels, as the previous-month button
        // does; the text is matched as a substring of the day's node.
        val day = "${date.month.getDisplayName(TextStyle.FULL, Locale.US)} ${date.dayOfMonth}, ${date.year}"
        compose.node(hasText(day, substring = true) and hasClickAction()).performClick()
        // Confirms the chosen day and closes the picker.
        compose.tap("Aceptar")
    }

    @Test
    fun findsDeliveredOrdersByAnItemName() {
        compose.tap("Entregadas")
        compose.type("Buscar cliente o producto (opcional)", "mano de obra")
        compose.tap("Consultar")
        compose.see("Entregas obtenidas: 4")
    }

    @Test
    fun showsAnItemBilledTwiceOnOneOrder() {
        // The copy is parsed from the line's JSON text, so the order gets a second, separate line
        // for the same item. It is added before Consultar is tapped, so the query sees it.
        val lines = backend.seed.getJSONArray("ordenes").getJSONObject(0).getJSONArray("productos")
        lines.put(JSONObject(lines.getJSONObject(1).toString()))
        compose.tap("Entregadas")
        compose.tap("Consultar")
        compose.see("Entregas obtenidas: 5")
        // Swiped as a user does, so both lines of the item are laid out at once.
        repeat(6) { compose.onAllNodes(hasScrollToNodeAction()).onLast().performTouchInput { swipeUp() } }
        compose.see("Cantidad: 2.0")
    }

    @Test
    fun showsOrdersDeliveredBetweenTwoDates() {
        compose.tap("Entregadas")
        // The two picks bound the query to one whole November, from its first day to its last.
        pickDate("Fecha inicio", LocalDate.of(2026, 11, 1))
        pickDate("Fecha fin", LocalDate.of(2026, 11, 30))
        compose.tap("Consultar")
        compose.see("Entregas obtenidas: 2")
        compose.see("Juan Andrade")
        compose.see("$80.5")
    }

    @Test
    fun showsTheDashboard() {
        compose.tap("Dashboard")
        compose.tap("Cargar KPIs")
        compose.see("Total órdenes: 3")
        compose.see("Entregadas: 2 · Garantías: 0 · Anuladas: 0")
        compose.tap("Ganancias")
        compose.see("Reporte de ganancias cargado correctamente.")
        compose.see("Orden OT-000003 · Comercial Los Andes S.A.")
    }
}
