/*
 * Tests CopiadorasScreen for branch 1, with SNMP agent stubs answering for the copiers that the
 * backend stub knows. Before each test the code logs in, then AppHost points the copiers at their
 * agents. The test waits until both copiers report online, so every test starts with live counters
 * read. The tests check the counter and sales figures, discount validation with an observation,
 * and closing the day.
 */
package com.quameto.feature.copiadoras

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import com.quameto.core.network.FenixCallResult
import com.quameto.core.network.FenixRepository
import com.quameto.stubs.AppHost
import com.quameto.stubs.FenixBackendStub
import com.quameto.stubs.SnmpAgentStub
import com.quameto.testing.see
import com.quameto.testing.tap
import com.quameto.testing.type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CopiadorasScreenTest {
    @get:Rule
    val compose = createComposeRule(Dispatchers.Main)
    private val backend = FenixBackendStub()
    private val agents = SnmpAgentStub(backend)
    private val repository = FenixRepository(backend.baseUrl)

    @Before
    fun open() {
        runBlocking { repository.login("admin", "fenix123") }
        AppHost.pointCopiersAtTheirAgents(ApplicationProvider.getApplicationContext<Context>(), backend)
        compose.setContent { CopiadorasScreen(repository, 1L, "Matriz Centro") }
        // Waiting for this line ensures both agents were polled before any test acts.
        compose.see("2 de 2 impresoras en línea.")
    }

    @After
    fun stop() {
        agents.close()
        backend.close()
    }

    @Test
    fun showsCountersDeltaAndEstimatedSale() {
        compose.see("Ricoh color recepción")
        compose.see("Desde último cierre")
        compose.see("Estimado: $10.10")
        // With no discounts yet, net equals gross: 20.10 − 0.00 = 20.10.
        compose.see("Bruto $20.10 · Descuentos $0.00 · Neto $20.10")
    }

    @Test
    fun discountAboveTheGrossIsRefusedAndAnObservationIsKept() {
        compose.tap("Descuento / observación Ricoh color recepción: $0.00")
        compose.type("Descuento / fallas", "11")
        compose.tap("Guardar")
        // 11 is more than the value this copier produced, so it is refused.
        compose.see("El descuento no puede ser mayor al valor producido.")
        compose.type("Descuento / fallas", "1.10")
        compose.type("Observaciones", "Atasco de papel")
        compose.tap("Guardar")
        compose.see("Obs.: Atasco de papel")
        // The accepted discount of 1.10 lowers the net to 20.10 − 1.10 = 19.00.
        compose.see("Neto $19.00")
    }

    @Test
    fun closingTheDayRecordsTheCounters() {
        compose.tap("CERRAR DÍA")
        compose.tap("CONFIRMAR CIERRE")
        compose.see("registrado: 20.10 USD.")
        val last = runBlocking { repository.getJson("/copiadoras/1/ultimo-contador") } as FenixCallResult.Success
        // The counter stored for copier 1 matches the B/W copy count that the agent serves, the
        // same 12100 that SnmpV2ClientTest reads over SNMP.
        assertEquals(12100L, last.response.jsonObject!!.getLong("copia_bn"))
    }
}
