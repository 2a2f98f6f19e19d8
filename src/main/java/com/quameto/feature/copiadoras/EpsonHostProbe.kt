/*
 * Checks one IP address to decide whether it is an Epson printer and, if so, returns its details.
 * It skips the caller's own address, waits for a permit from the given semaphore, tries the TCP
 * connects, then makes SNMP reads with the timeouts supplied. Any failure gives null.
 */
package com.quameto.feature.copiadoras

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * The class is itself a suspend function that takes a scope; probes sharing one semaphore run at
 * most as many at a time as it has permits.
 */
internal class EpsonHostProbe(
    private val ip: String,
    private val self: String,
    private val semaphore: Semaphore,
    private val connectTimeoutMs: Int,
    private val snmpTimeoutMs: Int,
) : suspend (CoroutineScope) -> DiscoveredPrinter? {
    override suspend fun invoke(scope: CoroutineScope): DiscoveredPrinter? {
        // Returning here means the device's own address never takes a permit.
        if (ip == self) return null
        return semaphore.withPermit {
            try {
                // A host counts as a printer candidate if any of the usual printing ports accepts a connection.
                val printerPortOpen = listOf(80, 631, 9100).any { port ->
                    try {
                        // `use` closes the socket whether or not the connect succeeds. `any` stops
                        // at the first open port, so if port 80 accepts, ports 631 and 9100 are
                        // not tried.
                        Socket().use { it.connect(InetSocketAddress(ip, port), connectTimeoutMs) }
                        true
                    } catch (e: Exception) {
                        false
                    }
                }
                if (!printerPortOpen) return@withPermit null

                val descr = runCatching {
                    SnmpV2Client.get(ip, listOf("1.3.6.1.2.1.1.1.0"), timeoutMs = snmpTimeoutMs)["1.3.6.1.2.1.1.1.0"]?.asText()
                }.getOrNull() ?: ""
                if (!descr.contains("EPSON", ignoreCase = true)) return@withPermit null

                val name = runCatching {
                    SnmpV2Client.get(ip, listOf("1.3.6.1.2.1.1.5.0"), timeoutMs = snmpTimeoutMs)["1.3.6.1.2.1.1.5.0"]?.asText()
                }.getOrNull() ?: ""

                val model = runCatching {
                    SnmpV2Client.get(ip, listOf("1.3.6.1.2.1.43.5.1.1.16.1"), timeoutMs = snmpTimeoutMs)["1.3.6.1.2.1.43.5.1.1.16.1"]?.asText()
                }.getOrNull()

                val serial = runCatching {
                    SnmpV2Client.get(ip, listOf("1.3.6.1.2.1.43.5.1.1.17.1"), timeoutMs = snmpTimeoutMs)["1.3.6.1.2.1.43.5.1.1.17.1"]?.asText()
                }.getOrNull()?.takeIf { it.isNotBlank() }

                DiscoveredPrinter(
                    ip = ip,
                    description = descr,
                    name = name,
                    manufacturer = "EPSON",
                    model = model,
                    serial = serial,
                )
            } catch (e: Exception) {
                // `withPermit` releases the permit on this path as well.
                null
            }
        }
    }
}
