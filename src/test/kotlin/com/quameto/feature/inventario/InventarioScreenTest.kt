/*
 * Exercises InventarioScreen under Robolectric against a backend stub: browsing and searching
 * products, the low-stock analysis, and count cycles with typed and scanned selection. The
 * repository logs in before each test. Helpers open cycles and record counts through the API so
 * tests can change backend state behind the screen's back. Count-section searches get past their
 * debounce by advancing the main looper's clock. The scanner stub's code is reset together with
 * closing the backend after each test.
 */
package com.quameto.feature.inventario

import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import com.quameto.core.network.FenixCallResult
import com.quameto.core.network.FenixRepository
import com.quameto.stubs.BarcodeScannerStub
import com.quameto.stubs.FenixBackendStub
import com.quameto.testing.node
import com.quameto.testing.see
import com.quameto.testing.tap
import com.quameto.testing.type
import kotlinx.coroutines.Dispatchers
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InventarioScreenTest {
    @get:Rule
    val compose = createComposeRule(Dispatchers.Main)
    private val backend = FenixBackendStub()
    private val repository = FenixRepository(backend.baseUrl)

    @Before
    fun login() {
        runBlocking { repository.login("admin", "fenix123") }
    }

    @After
    fun stop() {
        // BarcodeScannerStub.code belongs to an object shared by all tests, so a code set in one
        // test must not reach the next.
        BarcodeScannerStub.code = null
        backend.close()
    }

    /**
     * Composes the screen and, when a section label is given, taps it. Null stays on the default
     * product list.
     */
    private fun open(section: String? = null) {
        compose.setContent { InventarioScreen(repository, {}) }
        section?.let { compose.tap(it) }
    }

    /**
     * Opens a cycle through the API so the screen starts with one already open.
     */
    private fun openCycle() = runBlocking { repository.postJson("/api/inventario/control/ciclos", JSONObject()) }

    /**
     * Records a count in cycle 1 through the API, bypassing the screen. Cycle 1 is the first one
     * these tests open.
     */
    private fun count(productId: Int, stock: Int) = runBlocking {
        repository.postJson("/api/inventario/control/ciclos/1/conteos", JSONObject().put("producto_id", productId).put("stock_contado", stock))
    }

    /**
     * Polls for up to 10 s until no node has exactly this text. The waitForIdle inside each poll
     * lets pending work settle first.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) { compose.waitForIdle(); compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /** Types into the search and lets its 250 ms debounce pass on the main looper's clock. */
    private fun search(text: String) {
        compose.type("Buscar y seleccionar", text)
        compose.waitForIdle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    /**
     * The count field only appears once a product is selected, so seeing it confirms the tap chose
     * one.
     */
    private fun selectByTyping(text: String, product: String) {
        search(text)
        compose.tap(product)
        compose.see("Cantidad final contada")
    }

    @Test
    fun browsesAndSearchesProducts() {
        open()
        compose.see("Cargador USB-C 20W")
        compose.see("Stock 2 · mínimo 4")
        compose.type("Buscar por nombre o código", "cable")
        // Filtering by name may take a moment, so gone waits for the non-matching product to
        // disappear instead of checking once.
        gone("Cargador USB-C 20W")
        compose.see("Cable USB-C 1m")
    }

    @Test
    fun analiticaListsLowStock() {
        open("Analítica")
        compose.tap("Ejecutar")
        compose.see("Protector de pantalla A15")
    }

    @Test
    fun opensACycleAndSavesACountedProduct() {
        open("Conteo")
        compose.tap("Abrir ciclo")
        // A new cycle leaves 4 products pending. Counting 23 reports a difference of -2 (23
        // against 25), and the pending count drops to 3.
        compose.see("4 pendientes")
        selectByTyping("cable", "Cable USB-C 1m")
        compose.type("Cantidad final contada", "23")
        compose.tap("Guardar")
        compose.see("Conteo registrado: Cable USB-C 1m, diferencia -2.")
        compose.see("3 pendientes")
        // An exact lookup by code shows the stock now equals the counted 23.
        val found = runBlocking { repository.getJson("/productos/buscar", mapOf("q" to "CAB-C1", "exact" to "1")) } as FenixCallResult.Success
        assertEquals(23.0, found.response.jsonObject!!.getJSONArray("productos").getJSONObject(0).getDouble("stock"), 0.0)
        // The back arrow leaves the count section for the product list.
        compose.node(hasContentDescription("Volver atrás")).performClick()
        compose.see("Buscar por nombre o código")
    }

    @Test
    fun anExactScanSelectsThePendingProduct() {
        openCycle()
        open("Conteo")
        // An exact match with a pending product opens its count form straight away.
        BarcodeScannerStub.code = "7861234500035"
        compose.tap("Escanear código de barras")
        compose.see("Cantidad final contada")
        compose.see("Protector de pantalla A15")
    }

    @Test
    fun aProductOutsideTheCycleIsNotOffered() {
        openCycle()
        // This product is created after the cycle opened, so it is not part of it. Scanning it
        // gives a message, and the search lists only the pending A15 protector.
        runBlocking { repository.postJson("/api/productos/crear", JSONObject().put("nombre", "Funda A15").put("precio", 5.0).put("codigo_barras", "7860000000555")) }
        open("Conteo")
        BarcodeScannerStub.code = "7860000000555"
        compose.tap("Escanear código de barras")
        compose.see("El producto existe, pero no está pendiente de conteo en este ciclo.")
        search("a15")
        compose.see("Protector de pantalla A15")
        assertEquals(0, compose.onAllNodes(hasText("Funda A15")).fetchSemanticsNodes().size)
    }

    @Test
    fun aProductCountedElsewhereReloadsThePendingList() {
        openCycle()
        open("Conteo")
        selectByTyping("cable", "Cable USB-C 1m")
        // Product 2 is counted through the API while the screen still holds its own selection.
        // Saving afterwards ends with the pending list reloaded at 3 and the search field shown
        // again.
        count(2, 25)
        compose.type("Cantidad final contada", "20")
        compose.tap("Guardar")
        compose.see("3 pendientes")
        compose.see("Buscar y seleccionar")
    }
}
