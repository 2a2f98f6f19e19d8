/*
 * Tests the SNMP v2 client and the copier helpers against SnmpAgentStub agents on loopback. It
 * covers a GET round trip, reading state from an unreachable copier and from one whose serial does
 * not match, building the day-close payload, and scanning a prefix for agents. All tests share the
 * color config and the preferences file in which readState stores the addresses it finds.
 */
package com.quameto.feature.copiadoras

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.quameto.stubs.FenixBackendStub
import com.quameto.stubs.SnmpAgentStub
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SnmpV2ClientTest {
    private val backend = FenixBackendStub()
    private val agents = SnmpAgentStub(backend)
    private val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("fenix_copiadoras", Context.MODE_PRIVATE)
    /**
     * A positional config; the tests rely on its serial, and the close test relies on colour
     * printing being off, as its name says.
     */
    private val color = CopierConfig(1, "Ricoh color", "RICOH MP C4503", "E204M123456", 1L, true, true, true, false, 0.05, 0.05, 0.25, 0.30)

    @After
    fun stop() {
        agents.close()
        backend.close()
    }

    @Test
    fun getRequestAndResponseRoundTrip() = runBlocking {
        val values = SnmpV2Client.get("127.0.0.21", listOf(SnmpV2Client.OID_SYS_NAME, SnmpV2Client.OID_RICOH_COPY_BW, "1.3.6.1.4.1.99999.1.0"))
        assertEquals("RICOH MP C4503", values.getValue(SnmpV2Client.OID_SYS_NAME).asText())
        assertEquals(12100L, values.getValue(SnmpV2Client.OID_RICOH_COPY_BW).asLong())
        // An OID the agent does not serve still has an entry in the map, but its value gives null
        // from asLong.
        assertNull(values.getValue("1.3.6.1.4.1.99999.1.0").asLong())
    }

    @Test
    fun silentCopierIsOfflineAndAForeignSerialIsRefused() = runBlocking {
        val offline = readState(prefs, 1L, CopierLiveState(color), "127.0.0.99")
        assertFalse(offline.online)
        // With no agent at that host, the state is offline and the error begins with the target
        // host and port.
        assertTrue(offline.error!!.startsWith("SNMP 127.0.0.99:"))

        val foreign = readState(prefs, 1L, CopierLiveState(color.copy(serie = "X1")), "127.0.0.21")
        assertFalse(foreign.online)
        assertTrue(foreign.error!!.contains("no coincide con FENIX (X1)"))
        // When the serial does not match, nothing is saved under the ipKey for that config.
        assertNull(prefs.getString(ipKey(color.copy(serie = "X1"), 1L), null))
    }

    @Test
    fun closeMergesColourPrintsIntoCopiesWhenPrintColourIsOff() {
        val state = CopierLiveState(color, previous = CounterSnapshot(100, 50, 10, 4), current = CounterSnapshot(110, 60, 12, 6))
        val registro = buildClosePayload(listOf(state), mapOf(1 to 0.5), emptyMap(), "2026-12-13").getJSONArray("registros").getJSONObject(0)
        // The current colour counters are merged: 12 + 6 = 18 copies and 0 prints.
        assertEquals(18L to 0L, registro.getLong("copia_color") to registro.getLong("impresion_color"))
        // The charged value is the estimated sale minus the 0.5 discount keyed by copier id 1.
        assertEquals(state.estimatedSale - 0.5, registro.getDouble("valor_cobrado"), 1e-9)
    }

    @Test
    fun discoveryThroughTheLoopbackPrefixFindsTheAgents() = runBlocking {
        // The semaphore allows at most 64 probes at once, and the results come back ordered by
        // address.
        val found = RicohSubnetScan("127.0.0", null, Semaphore(64), 300).invoke(this)
        assertEquals(listOf("127.0.0.21" to "E204M123456", "127.0.0.22" to "G176R987654"), found.map { it.ip to it.serial })
    }
}
