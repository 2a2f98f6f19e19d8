/*
 * Scans hosts .1 to .254 of a /24 prefix in parallel on the IO dispatcher, reading sysDescr and
 * sysName over SNMP v2; hosts that look like EPSON or RICOH get a second brand-specific query for
 * model and serial. The shared semaphore caps how many hosts are queried at once, and skipped,
 * unmatched or failed hosts are dropped from the host-ordered result.
 */
package com.quameto.feature.copiadoras

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

// Recorre una subred /24 consultando sysDescr y sysName y mapea los equipos RICOH o EPSON.
internal class PrinterSubnetScan(
    private val prefix: String,
    private val self: String,
    private val semaphore: Semaphore,
    private val timeoutMs: Int,
) : suspend (CoroutineScope) -> List<DiscoveredPrinter> {
    override suspend fun invoke(scope: CoroutineScope): List<DiscoveredPrinter> = (1..254).map { host ->
        val ip = "$prefix.$host"
        scope.async(Dispatchers.IO) {
            // The scanning device's own address is skipped before any permit is taken.
            if (ip == self) return@async null
            semaphore.withPermit {
                // Any exception from either query yields null, so one unreachable host does not
                // fail the whole scan.
                try {
                    val probe = SnmpV2Client.get(ip, listOf("1.3.6.1.2.1.1.1.0", "1.3.6.1.2.1.1.5.0"), timeoutMs = timeoutMs)
                    val descr = probe["1.3.6.1.2.1.1.1.0"]?.asText().orEmpty()
                    val name  = probe["1.3.6.1.2.1.1.5.0"]?.asText().orEmpty()
                    // EPSON is tested first, so a host matching both brands counts as EPSON; a
                    // name containing "MP " with no brand word still counts as RICOH.
                    val brand = when {
                        descr.contains("EPSON", true) || name.contains("EPSON", true) -> "EPSON"
                        descr.contains("RICOH", true) || name.contains("RICOH", true) || name.contains("MP ", true) -> "RICOH"
                        else -> return@withPermit null
                    }
                    // Enriquecimiento: vendor-specific OIDs para serie/modelo.
                    val ide = SnmpV2Client.get(
                        ip,
                        if (brand == "EPSON") listOf("1.3.6.1.2.1.43.5.1.1.17.1", "1.3.6.1.2.1.43.5.1.1.16.1")
                        else listOf("1.3.6.1.4.1.367.3.2.1.2.1.4.0"),
                        timeoutMs = maxOf(timeoutMs, 700),
                    )
                    // The second query waits at least 700 ms, so a timeout of 300 becomes 700. For
                    // RICOH the model is sysName, and for EPSON it is taken from the second query.
                    DiscoveredPrinter(
                        ip = ip,
                        description = descr, name = name, manufacturer = brand,
                        model = if (brand == "EPSON") ide["1.3.6.1.2.1.43.5.1.1.16.1"]?.asText() else name,
                        serial = if (brand == "EPSON") ide["1.3.6.1.2.1.43.5.1.1.17.1"]?.asText() else
                                 ide["1.3.6.1.4.1.367.3.2.1.2.1.4.0"]?.asText(),
                    )
                } catch (_: Exception) { null }
            }
        }
    }.awaitAll().filterNotNull()
}
