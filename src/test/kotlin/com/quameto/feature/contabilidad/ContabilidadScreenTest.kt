/*
 * Tests ContabilidadScreen against a backend stub. It covers the financial summary, opening and
 * closing petty cash, and posting income and expenses, with the cash balance checked through the
 * accounts API. It also covers the accounts list, the journal, statements and advanced console
 * tabs, and the branch limit for non-admin users. Each UI test logs in and sets content through
 * open, and reaches the tabs by tapping their short labels. The last test calls validateCajaDraft
 * directly without any UI.
 */
package com.quameto.feature.contabilidad

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import com.quameto.core.network.FenixCallResult
import com.quameto.core.network.FenixRepository
import com.quameto.stubs.FenixBackendStub
import com.quameto.testing.see
import com.quameto.testing.tap
import com.quameto.testing.type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContabilidadScreenTest {
    @get:Rule
    val compose = createComposeRule(Dispatchers.Main)
    private val backend = FenixBackendStub()
    private val repository = FenixRepository(backend.baseUrl)

    @After
    fun stop() = backend.close()

    /**
     * The login and the CajaSession are passed separately, so a test that changes the user should
     * change the session's role, admin flag and branch to match.
     */
    private fun open(user: String = "admin", password: String = "fenix123", session: CajaSession = CajaSession("ADMIN", true, 1L, "Matriz Centro")) {
        runBlocking { repository.login(user, password) }
        compose.setContent { ContabilidadScreen(repository, {}, session = session) }
    }

    /**
     * Movements can be registered only on an open box; the header text confirms the state change
     * before the test goes on.
     */
    private fun openCashBox() {
        compose.tap("$")
        compose.tap("Abrir caja")
        compose.see("Caja chica · ABIERTA")
    }

    /**
     * The counter account is chosen by typing a search and tapping the matching suggestion; amount
     * and concept follow, then the movement is submitted.
     */
    private fun register(type: String, amount: String, account: String, pick: String) {
        compose.tap(type)
        compose.type("Contracuenta", account)
        compose.tap(pick)
        compose.type("Monto", amount)
        compose.type("Concepto", "Movimiento $type")
        compose.tap("Registrar movimiento")
    }

    /**
     * Reads the balance of the first account matching 1.1.01, the cash account that these
     * movements move.
     */
    private fun cashBalance(): Double = runBlocking {
        val cuentas = (repository.getJson("/api/contabilidad/cuentas", mapOf("q" to "1.1.01")) as FenixCallResult.Success).response.jsonObject!!
        cuentas.getJSONArray("cuentas").getJSONObject(0).getDouble("saldo")
    }

    @Test
    fun showsTheFinancialSummary() {
        open()
        compose.see("$13,650.00")
        compose.see("Utilidad")
        compose.see("$1,550.00")
    }

    @Test
    fun registersAnIncomeWithEmployeeThirdPartyAndCounterAccount() {
        open()
        openCashBox()
        compose.type("Código de transacción", "TX-1")
        compose.tap("Empleado: Ninguno")
        compose.tap("Luis Mora")
        compose.type("Tercero", "papel")
        compose.tap("Papelería El Estudiante · PROVEEDOR")
        register("Ingreso", "35.50", "otros", "Otros ingresos — 4.2.01")
        compose.see("INGRESO registrado por $35.50.")
        compose.see("INGRESO · $35.50")
        compose.see("Movimientos (1)")
        // Each test gets a fresh stub whose cash balance starts at 150, so an income of 35.50
        // gives 150 + 35.5 = 185.5.
        assertEquals(185.5, cashBalance(), 1e-9)
    }

    @Test
    fun anExpenseLowersTheCashBalanceAndTheBoxCloses() {
        open()
        openCashBox()
        register("Egreso", "20", "movil", "Movilización y transporte — 5.1.01")
        compose.see("EGRESO registrado por $20.00.")
        // 150 − 20 = 130.
        assertEquals(130.0, cashBalance(), 1e-9)
        compose.tap("Cerrar caja")
        compose.see("Caja chica · CERRADA")
    }

    @Test
    fun showsTheAccountsWithBalances() {
        open()
        compose.tap("C")
        compose.see("Activo corriente")
        compose.see("1.1.02 Banco Pichincha cta. cte.")
        compose.see("$5,200.00")
    }

    @Test
    fun journalStatementsAndTheAdvancedConsoleCallTheBackend() {
        open()
        compose.tap("E")
        compose.tap("Ejecutar")
        compose.see("resultado_del_ejercicio")
        compose.tap("A")
        compose.type("Ruta", "/api/contabilidad/estados/resultados")
        compose.tap("Ejecutar")
        // The console prints the endpoint's JSON reply, so the result field appears as a key and
        // value.
        compose.see("\"resultado\": 1550")
        compose.tap("D")
        compose.tap("Ejecutar")
        compose.see("asientos")
    }

    @Test
    fun aNonAdminWorksOnlyOnTheOwnBranch() {
        open("carlos", "ventas2026", CajaSession("VENDEDOR", false, 2L, "Sucursal Norte"))
        compose.tap("$")
        compose.see("Sucursal Norte")
        // The admin branch's name appears nowhere on the screen for this user.
        compose.onAllNodes(hasText("Matriz Centro")).assertCountEquals(0)
        // A direct API call to open the box of branch 1 gets 403, so the server enforces the
        // branch limit as well as the screen.
        val other = runBlocking { repository.postJson("/api/contabilidad/caja/abrir", JSONObject().put("sucursal_id", 1)) }
        assertEquals(403, (other as FenixCallResult.Failure).status)
    }

    @Test
    fun theFormRefusesWhatCannotBeRegistered() {
        // A default CajaHeader counts as a closed box, as the first check shows.
        val open = CajaHeader(cajaId = 1, estado = "ABIERTA")
        val account = CajaAccount(9, "5.1.02", "Suministros", "Gastos", "Operacionales")
        val draft = CajaDraft("TX", "2026-12-13", amount = "10", counterAccount = account)
        // Each case breaks one rule of an otherwise valid draft, so each message shows which check
        // fires for that fault.
        assertEquals("La caja está cerrada. Ábrala antes de registrar movimientos.", validateCajaDraft(draft, CajaHeader()))
        assertEquals("Ingrese el monto.", validateCajaDraft(draft.copy(amount = " "), open))
        assertEquals("El monto debe ser un número mayor a 0.", validateCajaDraft(draft.copy(amount = "diez"), open))
        assertEquals("Seleccione la contracuenta.", validateCajaDraft(draft.copy(counterAccount = null), open))
        // null means the draft can be registered.
        assertEquals(null, validateCajaDraft(draft, open))
    }
}
