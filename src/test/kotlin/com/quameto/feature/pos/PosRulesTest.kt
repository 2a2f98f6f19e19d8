/*
 * Checks point-of-sale rules without a UI: the payment fields buildSalePayload writes for cash,
 * card and credit, and how CompleteSaleAction handles a failed sale followed by a successful one.
 * The fixed cart is two chargers at 12.5, for a total of 25.0. The second test shares cart,
 * request id and error states between two actions, one aimed at an unreachable repository and one
 * at a backend stub. It then checks what the failure leaves and what the success resets.
 */
package com.quameto.feature.pos

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.quameto.core.network.FenixCallResult
import com.quameto.core.network.FenixRepository
import com.quameto.stubs.FenixBackendStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PosRulesTest {
    private val cargador = PosProduct(1, "Cargador USB-C 20W", 12.5, 10.0, "7861234500011", null, true)
    private val cart = listOf(CartLine(cargador, 2))

    /**
     * Picks a payment option by its method; first throws if none has it.
     */
    private fun payment(method: String) = paymentOptions.first { it.method == method }

    @Test
    fun salePayloadFollowsThePaymentMethod() {
        val client = defaultFinalConsumer()
        // Only 10.0 is received against the 25.0 total, yet monto_recibido is 25.0, and the
        // reference passed in is left out.
        val cash = buildSalePayload(client, cart, payment("efectivo"), "ignorada", "r1", receivedAmount = 10.0).getJSONArray("formas_pago").getJSONObject(0)
        assertEquals(25.0, cash.getDouble("monto_recibido"), 0.0)
        assertFalse(cash.has("referencia"))

        // Card keeps its reference with the surrounding spaces trimmed.
        val card = buildSalePayload(client, cart, payment("tarjeta"), " VOUCHER-9 ", "r2")
        assertEquals("VOUCHER-9", card.getJSONArray("formas_pago").getJSONObject(0).getString("referencia"))

        // Credit records nothing paid now, carries the whole 25.0 as importe and has no reference.
        val credit = buildSalePayload(client, cart, payment("credito"), "X", "r3")
        assertEquals(0.0, credit.getDouble("monto_pagado"), 0.0)
        assertEquals(25.0, credit.getJSONArray("formas_pago").getJSONObject(0).getDouble("importe"), 0.0)
        assertFalse(credit.getJSONArray("formas_pago").getJSONObject(0).has("referencia"))
    }

    @Test
    fun failedSaleKeepsItsRequestIdAndARetrySellsOnce() = runBlocking {
        FenixBackendStub().use { backend ->
            val repository = FenixRepository(backend.baseUrl).also { it.login("carlos", "ventas2026") }
            val lines = mutableStateListOf(CartLine(cargador, 2))
            val requestId = mutableStateOf("venta-1")
            val error = mutableStateOf<String?>(null)
            // Every action built here shares the lines, error and requestId states, so calls
            // differ only in the repository they send to.
            fun sale(with: FenixRepository) = CompleteSaleAction(
                defaultFinalConsumer(), lines, null, with, mutableStateOf(false), error, mutableStateOf(paymentOptions.first()),
                mutableStateOf(""), requestId, mutableStateOf(emptyList()), mutableStateOf(""), mutableStateOf(""),
                mutableStateOf(defaultFinalConsumer()), mutableStateOf(false), mutableStateOf(true),
            )

            // The failure must keep the request id and the cart line and set an error, which lets
            // a retry reuse the same id.
            sale(FenixRepository("http://127.0.0.1:1/")).invoke(this)
            assertEquals("venta-1" to 1, requestId.value to lines.size)
            assertTrue(error.value!!.isNotBlank())

            // Builds the retry payload before the successful sale empties the cart and replaces
            // the id.
            val retry = buildSalePayload(defaultFinalConsumer(), lines.toList(), paymentOptions.first(), "", requestId.value)
            sale(repository).invoke(this)
            assertTrue(lines.isEmpty() && requestId.value != "venta-1")
            // The same request again (an answer lost on the way) is not sold a second time.
            assertTrue(repository.postJson("/venta/procesar_venta", retry) is FenixCallResult.Success)
            // A single stored sale and a stock of 8.0 after selling 2 show the repeated request
            // took no stock a second time.
            val ventas = (repository.getJson("/api/ventas") as FenixCallResult.Success).response.jsonObject!!.getJSONArray("ventas")
            assertEquals(1, ventas.length())
            val stock = (repository.getJson("/productos/buscar", mapOf("q" to "CAR-20W", "exact" to "1")) as FenixCallResult.Success)
            assertEquals(8.0, stock.response.jsonObject!!.getJSONArray("productos").getJSONObject(0).getDouble("stock"), 0.0)
        }
    }
}
