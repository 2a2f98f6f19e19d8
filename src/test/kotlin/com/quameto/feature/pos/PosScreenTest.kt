/*
 * Drives PosScreen under Robolectric with a non-admin user against a backend stub. It covers
 * searching and scanning products, editing the cart, and checking out in cash and by transfer.
 * Login and composition run in @Before, so every test starts with an empty cart. Sales are
 * verified by reading the last entry of the backend's sales list, and the scanner stub's code is
 * reset after each test.
 */
package com.quameto.feature.pos

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import com.quameto.core.network.FenixCallResult
import com.quameto.core.network.FenixRepository
import com.quameto.stubs.BarcodeScannerStub
import com.quameto.stubs.FenixBackendStub
import com.quameto.testing.see
import com.quameto.testing.tap
import com.quameto.testing.type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PosScreenTest {
    @get:Rule
    val compose = createComposeRule(Dispatchers.Main)
    private val backend = FenixBackendStub()
    private val repository = FenixRepository(backend.baseUrl)

    @Before
    fun open() {
        runBlocking { repository.login("carlos", "ventas2026") }
        compose.setContent { PosScreen(repository) }
    }

    @After
    fun stop() {
        BarcodeScannerStub.code = null
        backend.close()
    }

    private fun lastSale(): JSONObject = runBlocking {
        val ventas = (repository.getJson("/api/ventas") as FenixCallResult.Success).response.jsonObject!!.getJSONArray("ventas")
        // The newest sale is the last entry. With an empty list the index is -1, and getJSONObject
        // throws.
        ventas.getJSONObject(ventas.length() - 1)
    }

    /**
     * Searches by name, then taps the result row, which shows the price, adding one charger.
     */
    private fun addCharger() {
        compose.type("Producto o código", "cargador")
        compose.tap("Buscar")
        compose.tap("Cargador USB-C 20W · $12.5")
    }

    @Test
    fun searchesByNameAndDropsProductsWithoutPrice() {
        addCharger()
        compose.see("Carrito (1)")
        // Another product whose name contains the search word must not be listed, as this test
        // expects products without a price to be dropped.
        compose.onAllNodes(hasText("Cargador inalámbrico", substring = true)).assertCountEquals(0)
    }

    @Test
    fun scannedBarcodeAddsTheProduct() {
        // The scanned code adds one unit at 4.75.
        BarcodeScannerStub.code = "7861234500028"
        compose.tap("Escanear")
        compose.see("Carrito (1)")
        compose.see("1 × $4.75 = $4.75")
    }

    @Test
    fun changesQuantitiesEditsAndRemovesALine() {
        addCharger()
        // + and − change the quantity by one (2 × 12.5 = 25.0, then back to 1). Tapping the line
        // opens an editor where 4 gives 50.0, and Quitar empties the cart.
        compose.tap("+")
        compose.see("2 × $12.5 = $25.0")
        compose.tap("−")
        compose.see("1 × $12.5")
        compose.tap("Cargador USB-C 20W")
        compose.type("Cantidad", "4")
        compose.tap("Aplicar")
        compose.see("4 × $12.5 = $50.0")
        compose.tap("Quitar")
        compose.see("Carrito (0)")
    }

    @Test
    fun sellsInCashToAChosenClientAndGivesChange() {
        addCharger()
        compose.type("Cliente", "0912345678")
        compose.tap("Buscar cliente")
        compose.tap("Seleccionar")
        compose.see("Cliente: Juan Andrade")
        compose.tap("Cobrar")
        compose.type("Efectivo recibido", "20")
        // Change is received minus total: 20 − 12.5 = 7.5, and the same value is stored with the
        // sale.
        compose.see("Cambio: $7.5")
        compose.tap("Confirmar venta")
        compose.see("✓ Venta registrada.")
        assertEquals(listOf("Juan Andrade", "efectivo", 7.5), lastSale().let { listOf(it.getString("cliente"), it.getString("metodo"), it.getDouble("cambio")) })
    }

    @Test
    fun transferToTheFinalConsumerSendsItsReference() {
        addCharger()
        compose.tap("Usar Consumidor Final")
        compose.tap("Cobrar")
        compose.tap("Transferencia")
        compose.type("Referencia del pago", "TRX-123")
        compose.tap("Confirmar venta")
        compose.see("✓ Venta registrada.")
        // The stored sale carries the final-consumer client, the transfer method and the typed
        // reference.
        assertEquals(listOf("CONSUMIDOR FINAL", "transferencia", "TRX-123"), lastSale().let { listOf(it.getString("cliente"), it.getString("metodo"), it.getString("referencia")) })
    }
}
