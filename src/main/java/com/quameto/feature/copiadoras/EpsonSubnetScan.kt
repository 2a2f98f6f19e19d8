/*
 * Probes every host address .1 to .254 of a /24 prefix in parallel on the IO dispatcher, with one
 * EpsonHostProbe per address sharing the semaphore and both timeouts, and keeps only non-null
 * results.
 */
package com.quameto.feature.copiadoras

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

// Recorre una subred /24 intentando detectar Epson.
internal class EpsonSubnetScan(
    private val prefix: String,
    private val self: String,
    private val semaphore: Semaphore,
    private val connectTimeoutMs: Int,
    private val snmpTimeoutMs: Int,
) : suspend (CoroutineScope) -> List<DiscoveredPrinter> {
    /**
     * All 254 coroutines start at once, and awaitAll returns their results in host order.
     */
    override suspend fun invoke(scope: CoroutineScope): List<DiscoveredPrinter> = (1..254).map { host ->
        val ip = "$prefix.$host"
        scope.async(
            Dispatchers.IO,
            block = EpsonHostProbe(ip, self, semaphore, connectTimeoutMs, snmpTimeoutMs),
        )
    }.awaitAll().filterNotNull()
}
