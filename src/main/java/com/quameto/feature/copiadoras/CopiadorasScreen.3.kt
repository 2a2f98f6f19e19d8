package com.quameto.feature.copiadoras

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.quameto.core.network.FenixCallResult
import com.quameto.core.network.FenixRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Loads the copier list from FENIX, reads each copier's last counter and probes printers over SNMP.
private suspend fun loadAndReadAutomatically(repository: FenixRepository, sucursalId: Long?, loading: MutableState<Boolean>, error: MutableState<String?>, statusText: MutableState<String>, states: MutableState<List<CopierLiveState>>, prefs: SharedPreferences, forceDiscovery: Boolean) {
            setLoading(loading, true); setError(error, null); setStatusText(statusText, "Consultando copiadoras de la sucursal…")
            val callResult = repository.getJson("/copiadoras/disponibles")
            val parsed = when (callResult) {
                is FenixCallResult.Success -> callResult.response
                is FenixCallResult.Failure -> { setError(error, callResult.message); setLoading(loading, false); return }
            }
            val fetchedConfigs = parseCopiers(parsed.raw, parsed.jsonArray)
            // Copiers assigned to a different branch are dropped
            val scrubbedForeign = if (sucursalId == null) emptyList<CopierConfig>() else fetchedConfigs.filter { it.sucursalId != null && it.sucursalId != sucursalId }
            // The subtraction relies on CopierConfig equality, so every config that equals a
            // foreign one is removed too; with a null sucursalId nothing is removed and all
            // fetched copiers are kept, including ones with their own branch set.
            val configs = fetchedConfigs - scrubbedForeign.toSet()
            // This message stays visible while loading continues, but a later discovery failure
            // replaces it.
            if (scrubbedForeign.isNotEmpty()) setError(error, "FENIX devolvió ${scrubbedForeign.size} equipo(s) asignado(s) a otra sucursal. Se ignoraron por seguridad.")
            if (configs.isEmpty()) { setStates(states, emptyList()); setStatusText(statusText, "No hay copiadoras activas para esta sucursal."); setLoading(loading, false); return }
            setStatusText(statusText, "Leyendo último contador guardado en FENIX…")
            // All counter reads run in parallel and the list keeps the order of configs; if any
            // read throws, coroutineScope cancels the others and the exception leaves this
            // function with loading still true.
            val initial = coroutineScope { configs.map { async { readCounter(it, forceDiscovery, prefs, sucursalId, repository) } }.awaitAll() }
            setStates(states, initial)
            setStatusText(statusText, "Probando copiadoras conocidas por SNMP…")
            val probed = coroutineScope { initial.map { async { probeSnmp(it, prefs, sucursalId) } }.awaitAll() }
            setStates(states, probed)
            // Network discovery only runs for brands that have an offline copier
            val ricohNeedsDiscovery = probed.any { it.config.printerBrand() == "RICOH" && !it.online }
            val epsonNeedsDiscovery = probed.any { it.config.printerBrand() == "EPSON" && !it.online }
            val ricohDiscovered = if (!ricohNeedsDiscovery) emptyList<DiscoveredRicoh>() else try { setStatusText(statusText, "Buscando RICOH por SNMP…"); SnmpV2Client.discoverRicoh() } catch (ex: Exception) { setError(error, "No se pudo explorar RICOH por SNMP: ${ex.message ?: ex.javaClass.simpleName}"); emptyList() }
            val epsonDiscovered = if (!epsonNeedsDiscovery) emptyList<DiscoveredPrinter>() else try { setStatusText(statusText, "Buscando EPSON en la red local…"); SnmpV2Client.discoverEpson() } catch (ex: Exception) { setError(error, "No se pudo explorar EPSON: ${ex.message ?: ex.javaClass.simpleName}"); emptyList() }
            // When no brand needs discovery the probed list is published again as is, so the
            // states list never goes stale between steps.
            val rediscovered = if (!ricohNeedsDiscovery && !epsonNeedsDiscovery) probed else coroutineScope { probed.map { async { probeDiscovered(it, ricohDiscovered, epsonDiscovered, prefs, sucursalId) } }.awaitAll() }
            setStates(states, rediscovered)
            val onlineCount = rediscovered.count { it.online }
            // The first two branches yield the same text; only zero online copiers changes the
            // message.
            setStatusText(statusText, when { onlineCount == configs.size -> "$onlineCount de ${configs.size} impresoras en línea."; onlineCount > 0 -> "$onlineCount de ${configs.size} impresoras en línea."; else -> "No hay impresoras disponibles en la red." })
            setLoading(loading, false)
        }
