/*
 * Walks ComprasScreen under Robolectric through its purchase wizard of supplier, products and
 * payment, its validation messages, the history with PDF opening, and the summary. Each test
 * either logs in through open or seeds a purchase with registerByApi before composing the screen.
 * Helpers choose the supplier and submit product searches through the IME action. Others read
 * purchases and products back through the repository to check what was stored. The scanner stub's
 * code is reset and the backend closed after each test.
 */
package com.quameto.feature.inventario.compras

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.test.core.app.ApplicationProvider
import com.quameto.core.network.FenixCallResult
import com.quameto.core.network.FenixRepository
import com.quameto.stubs.BarcodeScannerStub
import com.quameto.stubs.FenixBackendStub
import com.quameto.testing.forgetFileProviderRoots
import com.quameto.testing.node
import com.quameto.testing.see
import com.quameto.testing.tap
import com.quameto.testing.type
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ComprasScreenTest {
    @get:Rule
    val compose = createComposeRule(Dispatchers.Main)
    private val backend = FenixBackendStub()
    private val repository = FenixRepository(backend.baseUrl)

    @After
    fun stop() {
        BarcodeScannerStub.code = null
        backend.close()
    }

    /**
     * Logs in before composing, so the screen's first calls run with the given user's session.
     */
    private fun open(user: String = "admin", password: String = "fenix123") {
        forgetFileProviderRoots()
        runBlocking { repository.login(user, password) }
        compose.setContent { ComprasScreen(repository, {}) }
    }

    /**
     * Typing alone does not start the supplier search: the field is clicked and its IME action
     * sent. The matching row is then tapped, and the check mark confirms the choice.
     */
    private fun chooseSupplier() {
        compose.type("Buscar proveedor", "andina")
        val field = compose.node(hasSetTextAction() and hasText("Buscar proveedor"))
        field.performClick()
        field.performImeAction()
        val supplier = "Importadora Andina de Accesorios · Jorge Paz · 022500200"
        // The answer is posted to the main looper; let it run before the lazy list is scrolled.
        compose.waitUntil(10_000) { compose.waitForIdle(); compose.onAllNodes(hasText(supplier)).fetchSemanticsNodes().isNotEmpty() }
        compose.tap(supplier)
        compose.see("✓ Importadora Andina de Accesorios")
    }

    private fun searchProduct(text: String) {
        compose.type("Buscar producto, cod. barras o generico", text)
        // The IME action is what submits the product search.
        compose.node(hasSetTextAction() and hasText("Buscar producto, cod. barras o generico")).performImeAction()
    }

    /**
     * Exact lookup by code. getJSONObject(0) throws when nothing matches, which fails the test.
     */
    private fun product(code: String): JSONObject = runBlocking {
        val found = repository.getJson("/productos/buscar", mapOf("q" to code, "exact" to "1")) as FenixCallResult.Success
        found.response.jsonObject!!.getJSONArray("productos").getJSONObject(0)
    }

    /**
     * Lists the stored purchases. Each test here registers one, so index 0 is that purchase.
     */
    private fun purchases(): JSONArray = runBlocking {
        (repository.getJson("/api/compras/filtrar") as FenixCallResult.Success).response.jsonObject!!.getJSONArray("compras")
    }

    @Test
    fun registersAPurchaseWithFoundScannedAndCreatedProducts() {
        open()
        chooseSupplier()
        compose.type("Número de documento", "001-002-000000450")
        compose.tap("Siguiente: productos")

        searchProduct("cable")
        compose.tap("+ Cable USB-C 1m · costo $1.90")
        // A known barcode adds its product directly. The unknown one below opens the form that
        // creates the product and adds it.
        BarcodeScannerStub.code = "7861234500011"
        compose.node(hasContentDescription("Escanear")).performClick()
        compose.see("Cargador USB-C 20W")
        BarcodeScannerStub.code = "7860000000999"
        compose.node(hasContentDescription("Escanear")).performClick()
        compose.type("Nombre del producto", "Cargador de auto 12V")
        compose.type("Costo", "3.5")
        compose.type("PVP", "8")
        compose.tap("Crear producto")
        compose.see("Cargador de auto 12V")

        // A removed line comes back at its place.
        compose.tap("Quitar Cargador USB-C 20W")
        compose.tap("Deshacer: Cargador USB-C 20W")
        // Setting the quantity to 10 shows 10 × 1.9000, the 1.90 cost written with four decimals.
        compose.tap("Editar")
        compose.type("Cantidad", "10")
        compose.tap("Aplicar")
        compose.see("10 × 1.9000")

        compose.tap("Siguiente: pago")
        // Transfer comes with an account already selected, marked by the check, and still needs a
        // reference.
        compose.tap("TRANSFERENCIA")
        compose.see("✓ Banco Pichincha cta. cte.")
        compose.type("Referencia de pago", "TRX-77")
        compose.tap("Registrar compra")
        compose.see("✓ Compra C-000001 registrada")

        val lineas = purchases().getJSONObject(0).getJSONArray("lineas")
        // The stored order 2, 1, 5 is the order of adding, so undo put the removed product back
        // between the other two. Code 7861234500028 ends with stock 35, and the created product
        // with the 1 unit bought.
        assertEquals(listOf(2L, 1L, 5L), (0 until lineas.length()).map { lineas.getJSONObject(it).getLong("producto_id") })
        assertEquals(35.0, product("7861234500028").getDouble("stock"), 0.0)
        assertEquals(1.0, product("7860000000999").getDouble("stock"), 0.0)
    }

    @Test
    fun anInternalCodeFindsItsProduct() {
        open()
        chooseSupplier()
        compose.tap("Siguiente: productos")
        // An internal code finds the product too and adds it directly, as its remove action shows.
        searchProduct("PRO-A15")
        compose.see("Quitar Protector de pantalla A15")
    }

    @Test
    fun eachMissingPartSendsBackToItsStep() {
        open()
        // Registering from the payment step with nothing filled in fails. Each message arrives
        // with the screen moved back to the step that lacks data, shown by that step's field.
        compose.tap("3. Pago")
        compose.tap("Registrar compra")
        compose.see("Seleccione el proveedor.")
        compose.see("Buscar proveedor")
        chooseSupplier()
        compose.tap("3. Pago")
        compose.tap("Registrar compra")
        compose.see("Agregue al menos un producto.")
        searchProduct("cable")
        compose.tap("+ Cable USB-C 1m · costo $1.90")
        compose.tap("Siguiente: pago")
        // Card payment also needs a reference, so registering without one is refused.
        compose.tap("TARJETA")
        compose.see("✓ Banco Pichincha cta. cte.")
        compose.tap("Registrar compra")
        compose.see("Ingrese la referencia del pago.")
    }

    @Test
    fun aUserWhoIsNotAdminPaysInCashFromPettyCash() {
        // A non-admin login pays in cash from petty cash and never chooses an account. The
        // purchase is stored with origen_pago CAJA_CHICA.
        open("carlos", "ventas2026")
        chooseSupplier()
        compose.tap("Siguiente: productos")
        searchProduct("cable")
        compose.tap("+ Cable USB-C 1m · costo $1.90")
        compose.tap("Siguiente: pago")
        compose.see("EFECTIVO · CAJA CHICA")
        compose.tap("Registrar compra")
        compose.see("✓ Compra C-000001 registrada")
        assertEquals("CAJA_CHICA", purchases().getJSONObject(0).getString("origen_pago"))
    }

    /**
     * Seeds one purchase through the API: 4 units of product 2 at cost 2.0, paid in cash from
     * account 1. It is dated today, so the history query run without changing dates finds it.
     */
    private fun registerByApi() = runBlocking {
        repository.login("admin", "fenix123")
        val line = JSONObject().put("producto_id", 2).put("cantidad", 4).put("costo", 2.0).put("precio", 4.75).put("precio_mayorista", 4.0)
        repository.postJson(
            "/api/compras/registrar",
            JSONObject().put("proveedor_id", 1).put("sucursal_id", 1).put("tipo_comprobante", "FACTURA").put("numero_documento", "001-001-9")
                .put("fecha", LocalDate.now().toString()).put("forma_pago", "EFECTIVO").put("origen_pago", "CUENTA").put("cuenta_id", 1)
                .put("productos", JSONArray().put(line)),
        )
    }

    @Test
    fun historyBetweenTwoDatesOpensAPurchasePdf() {
        forgetFileProviderRoots()
        registerByApi()
        compose.setContent { ComprasScreen(repository, {}) }
        compose.tap("Historial")
        compose.tap("Consultar")
        compose.see("1 compra(s)")
        compose.see("$9.20")
        compose.tap("C-000001 · Distribuidora Tecnológica del Pacífico")
        // The PDF opens after the tap returns, so this polls until Robolectric records a started
        // activity.
        compose.waitUntil(10_000) {
            compose.waitForIdle()
            shadowOf(ApplicationProvider.getApplicationContext<Application>()).peekNextStartedActivity() != null
        }
        // The started intent carries the viewer intent in EXTRA_INTENT, as a chooser does.
        // nextStartedActivity also removes it from the recorded list.
        val viewer = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", viewer.type)
    }

    @Test
    fun summaryShowsTheStoredPurchases() {
        registerByApi()
        compose.setContent { ComprasScreen(repository, {}) }
        // The summary is built from the single purchase seeded above, hence one purchase and its
        // supplier as best.
        compose.tap("Resumen")
        compose.see("Mejor proveedor: Distribuidora Tecnológica del Pacífico")
        compose.see("Compras: 1")
    }
}
