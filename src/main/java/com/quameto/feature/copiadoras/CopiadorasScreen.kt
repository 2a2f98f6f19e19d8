/*
 * Runs the daily copier closing for one branch: it fetches the branch's copiers from FENIX, pairs
 * each with its last saved counter, reads live counters over SNMP and turns the difference into an
 * estimated sale. loadAndReadAutomatically drives the reading in stages: config fetch, last
 * counter per copier, a probe at the remembered IP, then a brand-wide scan for copiers still
 * offline. Each stage publishes into MutableState holders that the screen creates and shares with
 * its row and card classes. A successful read remembers the printer's IP in SharedPreferences for
 * the next run. The card, the totals, the dialog subtotal and buildClosePayload all skip a copier
 * whose previous counters are all zero. Discounts and observations live in maps keyed by copier id
 * and are folded into the closing payload.
 */
package com.quameto.feature.copiadoras

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameto.core.common.usd
import com.quameto.core.designsystem.FenixCard
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import com.quameto.core.designsystem.ErrorText
import kotlinx.coroutines.CoroutineScope
import com.quameto.core.designsystem.fenixBlue
import com.quameto.core.network.FenixCallResult
import com.quameto.core.network.FenixRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns all screen state as remembered MutableState holders. The holder objects are handed to the
 * helper classes and loaders, while the `by` delegates give this function plain reads and writes
 * of the same values, so both sides share one source of truth.
 */
@Composable
fun CopiadorasScreen(
    repository: FenixRepository,
    sucursalId: Long? = null,
    sucursalName: String = "",
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Private preferences file holding the remembered printer IPs; readState writes them under
    // ipKey and readCounter reads them back on the next load.
    val prefs = remember { context.getSharedPreferences("fenix_copiadoras", android.content.Context.MODE_PRIVATE) }
    val copierStatesState = remember { mutableStateOf<List<CopierLiveState>>(emptyList()) }
    var copierStates by copierStatesState
    // Shared with loadAndReadAutomatically and the re-read button, which stays disabled while this
    // is true.
    val loadingState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Progress text shown as the status card subtitle; each loading stage overwrites it.
    val statusTextState = remember { mutableStateOf("Preparando lectura automática…") }
    // Per-copier discount and observation entries keyed by config id. A re-read leaves them in
    // place; the branch effect below empties them.
    val discountsState = remember { mutableStateOf<Map<Int, Double>>(emptyMap()) }
    var discounts by discountsState
    val observationsState = remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    var observations by observationsState
    // A non-null id means the discount dialog is open for that copier; CopierRow sets it after
    // seeding the drafts.
    val discountDialogCopierIdState = remember { mutableStateOf<Int?>(null) }
    var discountDialogCopierId by discountDialogCopierIdState
    // Edit buffers for the dialog. The cancel and dismiss handlers never copy them into the maps.
    val discountDraftState = remember { mutableStateOf("") }
    var discountDraft by discountDraftState
    val observationDraftState = remember { mutableStateOf("") }
    var observationDraft by observationDraftState
    val discountErrorState = remember { mutableStateOf<String?>(null) }
    var discountError by discountErrorState
    // Visibility of the close confirmation dialog and the in-flight flag for the closing request.
    // While closing is true, the copier row buttons and the dialog's buttons are disabled.
    val showCloseDialogState = remember { mutableStateOf(false) }
    var showCloseDialog by showCloseDialogState
    val closingState = remember { mutableStateOf(false) }
    var closing by closingState
    // Message shown in its own dialog after an action; setting it back to null hides that dialog.
    val actionMessageState = remember { mutableStateOf<String?>(null) }
    var actionMessage by actionMessageState

    // Keyed on the branch, so switching branch cancels the load this effect started and begins
    // again. The list and maps are emptied first, so the old branch's copiers, discounts and notes
    // do not carry over.
    LaunchedEffect(sucursalId, sucursalName) {
        copierStates = emptyList()
        discounts = emptyMap()
        observations = emptyMap()
        loadAndReadAutomatically(
            repository,
            sucursalId,
            loadingState,
            errorState,
            statusTextState,
            copierStatesState,
            prefs,
            false,
        )
    }

    // Only copiers whose previous reading exists and is not all zero count toward the gross; a
    // missing or all-zero previous yields no sale. The stored delta wins over the recomputed one,
    // and the final flag tells estimateSale which source was used.
    val estimatedTotal = copierStates
        .filter { it.previous?.allZero == false }
        .sumOf { state ->
            val diff = state.delta ?: legacyAwareDelta(state.current, state.previous)
        if (diff == null) 0.0 else estimateSale(state, diff, state.delta != null)
    }
    // Sums discounts only for copiers in the current list, so an entry for a copier that is no
    // longer returned does not reduce the total.
    val discountTotal = copierStates.sumOf { state ->
        discounts[state.config.id] ?: 0.0
    }
    // Clamped so that discounts above the gross give 0 rather than a negative net. For example, a
    // gross of 10.00 with 12.00 in discounts gives a net of 0.00, which also keeps canCloseToday
    // false.
    val netTotal = (estimatedTotal - discountTotal).coerceAtLeast(0.0)
    // The day can only be closed when every copier has a reading and a usable delta.
    val canCloseToday = copierStates.isNotEmpty() &&
        copierStates.all { state ->
            state.current != null &&
                state.previous?.allZero == false &&
                (state.delta ?: legacyAwareDelta(state.current, state.previous)) != null
        } &&
        netTotal > 0.0

    // Rows in order: the header, the reading status card, the error text, one row per copier, then
    // the summary section.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Each helper class is built with its inputs and then called through its invoke operator
        // with the current LazyItemScope.
        item { CopiadorasHeader(sucursalName, sucursalId)(this) }
        item {
            ReadingStatusCard(
                statusTextState,
                scope,
                repository,
                sucursalId,
                prefs,
                loadingState,
                errorState,
                copierStatesState,
                netTotal,
                estimatedTotal,
                discountTotal,
            )(this)
        }
        item { CopiadorasError(errorState)(this) }
        // Each copier row is keyed by its config id, so row state follows the copier when the list
        // is replaced after every loading stage.
        items(
            count = copierStates.size,
            key = KeyAtIndex(
                { (it as CopierLiveState).config.id },
                copierStates,
            ),
            contentType = ContentTypeAtIndex(
                NullContentType,
                copierStates,
            ),
            itemContent = { index -> CopierRow(
                copierStates,
                closingState,
                discountsState,
                discountDraftState,
                observationsState,
                observationDraftState,
                discountErrorState,
                discountDialogCopierIdState,
            )(this, index) },
        )
        item {
            CopiadorasSummaryContent(
                canCloseToday,
                estimatedTotal,
                discountTotal,
                netTotal,
                loadingState,
                closingState,
                showCloseDialogState,
            )()
        }
    }

    // The dialog exists only while the stored id matches a copier in the current list; if a reload
    // drops that copier, the dialog disappears without saving.
    val editingState = discountDialogCopierId?.let { id -> copierStates.firstOrNull { it.config.id == id } }
    if (editingState != null) {
        // Uses the same gross rules as the totals. The subtotal is 0 when the copier has no live
        // reading, no usable previous counters or no comparable delta.
        val gross = grossForState(editingState)
        // Lenient parse for the preview: empty or malformed text such as "1.2.3" counts as 0, and
        // "2,5" becomes 2.5.
        val parsedDiscount = discountDraft.replace(',', '.').toDoubleOrNull() ?: 0.0
        // Preview only, clamped like the net total; a gross of 8.00 with a draft of "10" shows
        // 0.00.
        val netPreview = (gross - parsedDiscount).coerceAtLeast(0.0)
        // Dismissing clears the open id and any validation message but leaves the drafts, which
        // CopierRow reseeds before the next opening.
        AlertDialog(
            onDismissRequest = {
                discountDialogCopierId = null
                discountError = null
            },
            confirmButton = { SaveDiscountButton(
                gross,
                editingState,
                discountDraftState,
                discountErrorState,
                discountsState,
                observationsState,
                observationDraftState,
                discountDialogCopierIdState,
            )() },
            dismissButton = {
                TextButton(onClick = { discountDialogCopierId = null; discountError = null }) {
                    Text("Cancelar")
                }
            },
            title = { Text("Descuentos del día", fontWeight = FontWeight.Black) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(editingState.config.nombre, fontWeight = FontWeight.Bold)
                    Text("Subtotal: ${usd(gross)}")
                    // Input keeps only digits, dots and commas and turns commas into dots, so
                    // typing "$3,50" stores "3.50". Each edit also clears the earlier validation
                    // message.
                    OutlinedTextField(
                        value = discountDraft,
                        onValueChange = {
                            discountDraft = it.filter { ch -> ch.isDigit() || ch == '.' || ch == ',' }
                                .replace(',', '.')
                            discountError = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Descuento / fallas") },
                        singleLine = true,
                    )
                    // Observation text is cut to 255 characters as it is typed.
                    OutlinedTextField(
                        value = observationDraft,
                        onValueChange = {
                            observationDraft = it.take(255)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Observaciones") },
                        maxLines = 4,
                        minLines = 2,
                    )
                    Text(
                        "Total a recaudar: ${usd(netPreview)}",
                        color = fenixBlue,
                        fontWeight = FontWeight.Bold,
                    )
                    discountError?.let {
                        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
        )
    }

    if (showCloseDialog) {
        // Closing date in yyyy-MM-dd form, taken from the device clock in the default time zone.
        // It is recomputed on each recomposition while the dialog is open.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // Outside taps cannot dismiss the dialog while a close runs, and confirm is enabled only
        // when the day can close and no close is in flight. On confirm, the dialog hides and
        // closing is set before the coroutine starts, so the row buttons disable at once and a
        // second tap cannot launch another close.
        AlertDialog(
            onDismissRequest = { if (!closing) showCloseDialog = false },
            confirmButton = {
                TextButton(
                    enabled = canCloseToday && !closing,
                    onClick = {
                    showCloseDialog = false
                    closing = true
                    error = null
                    scope.launch(
                        block = CloseDayAction(
                            today,
                            repository,
                            copierStatesState,
                            discountsState,
                            observationsState,
                            errorState,
                            actionMessageState,
                            sucursalId,
                            loadingState,
                            statusTextState,
                            prefs,
                            closingState,
                        ),
                    )
                }
                ) { Text("CONFIRMAR CIERRE") }
            },
            dismissButton = {
                TextButton(onClick = { showCloseDialog = false }, enabled = !closing) { Text("Cancelar") }
            },
            title = { Text("Confirmar cierre diario", fontWeight = FontWeight.Black) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    Text("Fecha: $today")
                    Text("Bruto: ${usd(estimatedTotal)}")
                    Text("Descuento / fallidas: ${usd(discountTotal)}")
                    Text(
                        "TOTAL A RECAUDAR: ${usd(netTotal)}",
                        color = fenixBlue,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    Text(
                        "Este cierre registrara el reporte diario, la venta y el movimiento de caja en FENIX.",
                        color = MaterialTheme.colorScheme.error,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        "Verifica contadores, descuentos/fallidas y total a recaudar antes de confirmar.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
        )
    }
    // Any message set by an action is shown here until OK or an outside tap sets it back to null.
    actionMessage?.let { msg ->
        AlertDialog(
            onDismissRequest = { actionMessage = null },
            confirmButton = { TextButton(onClick = { actionMessage = null }) { Text("OK") } },
            title = { Text("Copiadoras", fontWeight = FontWeight.Black) },
            text = { Text(msg) },
        )
    }
}

/**
 * Guesses the brand from case-insensitive text in the name or model. EPSON is tested first, so a
 * name mentioning both brands yields EPSON. The "MP " test needs the trailing space. Null means
 * there is no SNMP profile, and readState then marks the copier offline.
 */
fun printerBrand(config: CopierConfig): String? {
    return when {
        config.nombre.contains("EPSON", true) || config.modelo.contains("L4260", true) -> "EPSON"
        config.nombre.contains("RICOH", true) || config.modelo.contains("C4503", true) || config.modelo.contains("MP ", true) -> "RICOH"
        else -> null
    }
}

/**
 * Reads one copier at the given IP and returns an updated copy of its state. It goes online only
 * if the brand is known, the read succeeds and, when FENIX has a serial, the printer reports a
 * matching one. An Exception from the read becomes an offline state carrying the message, so one
 * failing printer does not abort the parallel reads.
 */
suspend fun readState(
    preferences: SharedPreferences,
    sucursalId: Long?,
    state: CopierLiveState,
    ipOverride: String,
): CopierLiveState {
    return try {
    // The elvis return leaves the whole function, so copiers without a brand profile never reach
    // the network call.
    val brand = printerBrand(state.config)
        ?: return state.copy(online = false, reading = false, error = "Marca/modelo sin perfil SNMP en FENIX.")
    val expectedSerial = state.config.serie?.trim().orEmpty()
    // RICOH results are repacked into PrinterCounterReading so that both brands continue through
    // the same serial checks.
    val reading = when (brand) {
        "EPSON" -> SnmpV2Client.readEpsonCounters(ipOverride)
        else -> SnmpV2Client.readRicohCounters(ipOverride).let {
            PrinterCounterReading(ipOverride, "RICOH", it.model, it.description, it.serial, it.snapshot, it.internallyConsistent)
        }
    }
    // The serial comparison trims and ignores case. On a mismatch the state stays offline but
    // keeps the detected model and serial for display. When FENIX has a serial, a different
    // printer at a remembered or discovered IP is therefore not accepted.
    if (expectedSerial.isNotBlank() && !reading.serial.isNullOrBlank() && !reading.serial.trim().equals(expectedSerial, true)) {
        return state.copy(online = false, ip = ipOverride, detectedModel = reading.model, detectedSerial = reading.serial, reading = false,
            error = "La IP $ipOverride responde por SNMP, pero su serial ${reading.serial} no coincide con FENIX ($expectedSerial).")
    }
    // With a serial on record, a printer that reports none is rejected too. Without a serial on
    // record, any reported serial passes.
    if (expectedSerial.isNotBlank() && reading.serial.isNullOrBlank()) {
        return state.copy(online = false, ip = ipOverride, detectedModel = reading.model, reading = false,
            error = "La impresora responde por SNMP, pero no permitió validar su serial contra FENIX.")
    }
    // The IP is remembered only after the serial checks pass, under the branch-scoped key, so the
    // next load probes it directly.
    preferences.edit().putString(ipKey(state.config, sucursalId), ipOverride).apply()
    // The model falls back to the configured one when the printer reports a blank model. A counter
    // set that is not internally consistent still goes online but carries a warning in error.
    state.copy(
        online = true,
        ip = ipOverride,
        detectedModel = reading.model.ifBlank { state.config.modelo },
        detectedSerial = reading.serial,
        current = reading.snapshot,
        reading = false,
        error = if (reading.internallyConsistent) null else "Advertencia: los contadores SNMP no cierran exactamente con el total de máquina.",
    )
} catch (e: Exception) {
    // The message falls back to the exception class name when the exception has none.
    state.copy(online = false, ip = ipOverride, reading = false, error = "SNMP ${ipOverride}: ${e.message ?: e.javaClass.simpleName}")
}
}

// Loads the copier list from FENIX, reads each copier's last counter and probes printers over SNMP.
internal suspend fun loadAndReadAutomatically(repository: FenixRepository, sucursalId: Long?, loading: MutableState<Boolean>, error: MutableState<String?>, statusText: MutableState<String>, states: MutableState<List<CopierLiveState>>, prefs: SharedPreferences, forceDiscovery: Boolean) {
            // Each stage reports progress through the shared holders. Both early returns below
            // reset loading, which re-enables the re-read button.
            setLoading(loading, true); setError(error, null); setStatusText(statusText, "Consultando copiadoras de la sucursal…")
            // A failed request shows its message and stops before the list is touched, so after a
            // re-read the previous cards stay visible.
            val callResult = repository.getJson("/copiadoras/disponibles")
            val parsed = when (callResult) {
                is FenixCallResult.Success -> callResult.response
                is FenixCallResult.Failure -> { setError(error, callResult.message); setLoading(loading, false); return }
            }
            val fetchedConfigs = parseCopiers(parsed.raw, parsed.jsonArray)
            // Copiers assigned to a different branch are dropped
            val scrubbedForeign = if (sucursalId == null) emptyList<CopierConfig>() else fetchedConfigs.filter { it.sucursalId != null && it.sucursalId != sucursalId }
            // Untagged copiers are kept, and with no branch selected nothing is removed. On branch
            // 5, copiers tagged 5 or untagged stay, while one tagged 8 is dropped and counted in
            // the warning.
            val configs = fetchedConfigs - scrubbedForeign.toSet()
            if (scrubbedForeign.isNotEmpty()) setError(error, "FENIX devolvió ${scrubbedForeign.size} equipo(s) asignado(s) a otra sucursal. Se ignoraron por seguridad.")
            // An empty branch clears the list and stops before any FENIX counter request or SNMP
            // traffic.
            if (configs.isEmpty()) { setStates(states, emptyList()); setStatusText(statusText, "No hay copiadoras activas para esta sucursal."); setLoading(loading, false); return }
            setStatusText(statusText, "Leyendo último contador guardado en FENIX…")
            // Last counters load in parallel. Each state starts with reading set, and publishing
            // the list here shows the cards before any printer is contacted.
            val initial = coroutineScope { configs.map { async { readCounter(it, forceDiscovery, prefs, sucursalId, repository) } }.awaitAll() }
            setStates(states, initial)
            setStatusText(statusText, "Probando copiadoras conocidas por SNMP…")
            // The second stage probes only remembered IPs. Copiers without one come back offline
            // and are left for discovery.
            val probed = coroutineScope { initial.map { async { probeSnmp(it, prefs, sucursalId) } }.awaitAll() }
            setStates(states, probed)
            // Network discovery only runs for brands that have an offline copier
            val ricohNeedsDiscovery = probed.any { printerBrand(it.config) == "RICOH" && !it.online }
            val epsonNeedsDiscovery = probed.any { printerBrand(it.config) == "EPSON" && !it.online }
            // Each brand's scan runs at most once, RICOH first and then EPSON. A failing scan is
            // reported in the error text and treated as finding nothing, so the load still
            // finishes.
            val ricohDiscovered = if (!ricohNeedsDiscovery) emptyList<DiscoveredRicoh>() else try { setStatusText(statusText, "Buscando RICOH por SNMP…"); SnmpV2Client.discoverRicoh() } catch (ex: Exception) { setError(error, "No se pudo explorar RICOH por SNMP: ${ex.message ?: ex.javaClass.simpleName}"); emptyList() }
            val epsonDiscovered = if (!epsonNeedsDiscovery) emptyList<DiscoveredPrinter>() else try { setStatusText(statusText, "Buscando EPSON en la red local…"); SnmpV2Client.discoverEpson() } catch (ex: Exception) { setError(error, "No se pudo explorar EPSON: ${ex.message ?: ex.javaClass.simpleName}"); emptyList() }
            // When a scan ran, each copier is passed through probeDiscovered in parallel. Online
            // copiers return unchanged from it, while offline ones try the scanned printers of
            // their brand.
            val rediscovered = if (!ricohNeedsDiscovery && !epsonNeedsDiscovery) probed else coroutineScope { probed.map { async { probeDiscovered(it, ricohDiscovered, epsonDiscovered, prefs, sucursalId) } }.awaitAll() }
            setStates(states, rediscovered)
            // Counts copiers online after all stages, against the branch's copier count once
            // foreign copiers were removed.
            val onlineCount = rediscovered.count { it.online }
            setStatusText(statusText, when { onlineCount == configs.size -> "$onlineCount de ${configs.size} impresoras en línea."; onlineCount > 0 -> "$onlineCount de ${configs.size} impresoras en línea."; else -> "No hay impresoras disponibles en la red." })
            setLoading(loading, false)
        }

/**
 * Lists only the counters the copier is configured to have. The machine total appears only for a
 * physical reading, and only when it is above 0.
 */
@Composable
private fun CounterSection(
    title: String,
    value: CounterSnapshot,
    config: CopierConfig,
    physical: Boolean,
    emphasize: Boolean = false,
) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(
            title,
            color = if (emphasize) fenixBlue else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
        if (config.tieneCopiaBn) CounterLine("B/N", value.copiaBn)
        if (config.tieneImpresionBn) CounterLine("Impresión B/N", value.impresionBn)
        if (config.tieneCopiaColor) CounterLine("Color", value.copiaColor)
        if (config.tieneImpresionColor) CounterLine("Impresión color", value.impresionColor)
        if (physical && value.totalMaquina > 0L) CounterLine("Total", value.totalMaquina)
    }
}

@Composable
private fun CounterLine(label: String, value: Long) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, style = MaterialTheme.typography.bodyMedium)
        Text(value.toString(), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
    }
}

// Uses the already parsed array when given; otherwise parses raw, falling back to an empty array.
private fun parseCopiers(raw: String, parsed: JSONArray?): List<CopierConfig> {
    val array = parsed ?: runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
    // Entries that are not JSON objects are skipped rather than failing the whole list.
    return buildList {
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            // Missing fields fall back to id 0, the name "Copiadora", a blank model and rates of
            // 0.0. A serial that is blank or the text "null" becomes null, and a branch id of 0 or
            // less becomes null, so that copier counts as untagged.
            add(
                CopierConfig(
                    id = item.optInt("id"),
                    nombre = item.optString("nombre", "Copiadora"),
                    modelo = item.optString("modelo", ""),
                    serie = item.optString("serie").takeIf { it.isNotBlank() && it != "null" },
                    sucursalId = item.optLong("sucursal_id").takeIf { it > 0L },
                    tieneCopiaBn = jsonBool(item, "tiene_copia_bn"),
                    tieneImpresionBn = jsonBool(item, "tiene_impresion_bn"),
                    tieneCopiaColor = jsonBool(item, "tiene_copia_color"),
                    tieneImpresionColor = jsonBool(item, "tiene_impresion_color"),
                    tarifaCopiaBn = item.optDouble("tarifa_copia_bn", 0.0),
                    tarifaImpresionBn = item.optDouble("tarifa_impresion_bn", 0.0),
                    tarifaCopiaColor = item.optDouble("tarifa_copia_color", 0.0),
                    tarifaImpresionColor = item.optDouble("tarifa_impresion_color", 0.0),
                )
            )
        }
    }
}

// Renders the card for one copier: the header with the device name, model and serial,
// the connection row, configuration and error messages, and the counter comparison sections.
@Composable
internal fun CopierCard(state: CopierLiveState) {
    val current = state.current
    val previous = state.previous
    // A previous closing with every counter at zero has no usable baseline, so no delta is computed.
    val realDelta = state.delta.takeIf { previous != null && !previous.allZero }
    // Without a stored delta, the card recomputes one with the legacy-aware rules; null means the
    // counters are not comparable.
    val productionDelta = realDelta ?: previous?.takeIf { !it.allZero }?.let {
        legacyAwareDelta(current, it)
    }
    // The flag tells estimateSale whether to take the state's own sale figure or to price this
    // delta from the configured rates.
    val saleEstimate = productionDelta?.let { estimateSale(state, it, realDelta != null) } ?: 0.0
    FenixCard(
        title = state.config.nombre,
        subtitle = buildString {
            // The subtitle prefers what the printer reported over the FENIX config, as "model ·
            // S/N serial"; the serial part is omitted when neither source has one.
            append(state.detectedModel?.takeIf { it.isNotBlank() } ?: state.config.modelo)
            (state.detectedSerial ?: state.config.serie).takeUnless { it.isNullOrBlank() }?.let { append(" · S/N $it") }
        },
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Chip colour follows the same precedence as the label in CopierCardSurfaceContent:
            // reading, then online, then offline.
            Surface(
                shape = RoundedCornerShape(100.dp),
                color = when {
                    state.reading -> MaterialTheme.colorScheme.primaryContainer
                    state.online -> MaterialTheme.colorScheme.secondaryContainer
                    else -> MaterialTheme.colorScheme.errorContainer
                },
            ) {
                CopierCardSurfaceContent(state = state)
            }
            // Shows the last address tried, or "Sin conexión" when no address was ever set.
            Text(
                state.ip ?: "Sin conexión",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        state.error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        // Each configuration warning gets its own tinted box.
        state.configWarnings.forEach { warning ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = MaterialTheme.colorScheme.tertiaryContainer,
            ) {
                CopierCardWarningContent(warning = warning)
            }
        }
        // Counter sections appear only with a live reading. The previous reading is marked
        // non-physical, so its machine total line stays hidden.
        if (current != null) {
            CounterSection(title = "Contador actual", value = current, config = state.config, physical = true)
            previous?.let { CounterSection(title = "Último cierre", value = it, config = state.config, physical = false) }
            when {
                // Order matters here. The all-zero check comes first, so a blank FENIX history is
                // explained rather than reported as a backward counter.
                previous?.allZero == true -> Text(
                    "FENIX devuelve todos los contadores anteriores en 0. No calculamos producción para evitar tratar una primera lectura histórica como venta.",
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.bodySmall,
                )
                productionDelta != null -> {
                    CounterSection(
                        title = "Desde último cierre",
                        value = productionDelta,
                        config = state.config,
                        physical = false,
                        emphasize = true,
                    )
                    Text(
                        "Estimado: ${usd(saleEstimate)}",
                        color = fenixBlue,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // Reached when previous counters exist but no delta could be built, which
                // legacyAwareDelta returns when a counter went backwards outside the merged-colour
                // case. With no previous counters at all, nothing is shown.
                previous != null -> Text(
                    "Algún contador actual es menor al último guardado en FENIX. No se calcula producción.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        } else if (!state.reading && state.error.isNullOrBlank()) {
            // Shown only when no reading is in progress and no error already explains the missing
            // counters.
            Text("Equipo no disponible en la red.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Accepts booleans, numbers (any non-zero value is true) and the strings "1" or "true" in any
 * case. A missing key, null, or any other text such as "yes" or "0" gives false.
 */
private fun jsonBool(o: JSONObject, key: String): Boolean {
    val raw = o.opt(key)
    return when (raw) {
        is Boolean -> raw
        is Number -> raw.toInt() != 0
        is String -> raw == "1" || raw.equals("true", ignoreCase = true)
        else -> false
    }
}

/**
 * Builds per-counter production since the last closing. It returns null when there is no baseline
 * or when a counter went backwards.
 */
private fun legacyAwareDelta(
    current: CounterSnapshot?,
    previous: CounterSnapshot?
): CounterSnapshot? {
    if (current == null || previous == null || previous.allZero) return null
    val bn = current.copiaBn - previous.copiaBn
    val printBn = current.impresionBn - previous.impresionBn
    // One negative B/N difference voids the whole delta, so a reset or swapped counter yields no
    // sale instead of a negative one.
    if (bn < 0 || printBn < 0) return null

    // Lecturas anteriores sin impresion color: el color combinado quedo guardado en copiaColor.
    val possibleLegacyMerge =
        previous.impresionColor == 0L &&
            current.impresionColor > 0L &&
            previous.copiaColor > current.copiaColor &&
            previous.copiaColor <= (current.copiaColor + current.impresionColor)

    // Example: previous copy colour 1000 and print colour 0, current 600 and 500. Since 1000 > 600
    // and 1000 ≤ 1100, the merge applies and colour production is 1100 − 1000 = 100, stored as
    // copy colour with print colour 0. The plain branch would get −400 and return null.
    return if (possibleLegacyMerge) {
        val colorDelta = (current.copiaColor + current.impresionColor - previous.copiaColor)
        if (colorDelta < 0) null else CounterSnapshot(bn, printBn, colorDelta, 0L)
    } else {
        // Each colour channel is compared separately, and any negative difference returns null.
        val copyColor = current.copiaColor - previous.copiaColor
        val printColor = current.impresionColor - previous.impresionColor
        if (copyColor < 0 || printColor < 0) null else CounterSnapshot(bn, printBn, copyColor, printColor)
    }
}


/**
 * When the stored delta was valid, the state's own sale figure is returned and delta is ignored.
 * Otherwise delta is priced per channel with the copier rates: 120 B/N copies at 0.05, 30 B/N
 * prints at 0.10 and 10 colour copies at 0.25 give 6.00 + 3.00 + 2.50 = 11.50.
 */
private fun estimateSale(
    state: CopierLiveState,
    delta: CounterSnapshot,
    normalDeltaWasValid: Boolean
): Double =
    if (normalDeltaWasValid) {
        state.estimatedSale
    } else {
        val config = state.config
        (delta.copiaBn * config.tarifaCopiaBn) +
            (delta.impresionBn * config.tarifaImpresionBn) +
            (delta.copiaColor * config.tarifaCopiaColor) +
            (delta.impresionColor * config.tarifaImpresionColor)
    }

/**
 * Gross for one copier, as used by the discount dialog. It is 0 with no live reading, with missing
 * or all-zero previous counters, or with no comparable delta; otherwise it is the same estimate
 * the card shows.
 */
private fun grossForState(state: CopierLiveState): Double {
    val current = state.current ?: return 0.0
    val previous = state.previous

    if (previous == null || previous.allZero) {
        return 0.0
    }

    val normalDelta = state.delta
    val effectiveDelta = normalDelta ?: legacyAwareDelta(current, previous) ?: return 0.0

    return estimateSale(state, effectiveDelta, normalDelta != null)
}

/**
 * Turns the copiers into the closing request body and throws on the first copier that cannot be
 * closed, so no payload is returned unless every copier passes. Each record carries the live
 * absolute counters, the discount and the net charged, not the production delta.
 */
internal fun buildClosePayload(
    states: List<CopierLiveState>,
    discounts: Map<Int, Double>,
    observations: Map<Int, String>,
    fecha: String
): JSONObject {
    // A blank date and an empty list are argument errors. The per-copier problems below are state
    // errors, and each message starts with the copier name.
    if (fecha.isBlank()) throw IllegalArgumentException("Fecha de cierre invalida.")
    if (states.isEmpty()) throw IllegalArgumentException("No hay copiadoras activas para cerrar.")

    val registros = JSONArray()

    states.forEach { state ->
        val current = state.current
            ?: throw IllegalStateException("${state.config.nombre}: no hay lectura SNMP actual.")

        val previous = state.previous
            ?: throw IllegalStateException("${state.config.nombre}: no existe contador anterior en FENIX.")

        if (previous.allZero) {
            throw IllegalStateException(
                "${state.config.nombre}: FENIX no tiene una base historica valida. No se cerrara automaticamente."
            )
        }

        val normalDelta = state.delta

        // Same delta choice as the screen totals, so the gross computed here matches the one shown
        // before confirming.
        val effectiveDelta = normalDelta ?: legacyAwareDelta(
            current = current,
            previous = previous
        ) ?: throw IllegalStateException(
            "${state.config.nombre}: los contadores no son comparables."
        )

        val gross = estimateSale(
            state = state,
            delta = effectiveDelta,
            normalDeltaWasValid = normalDelta != null
        )

        // A copier without a discount entry has a discount of 0.
        val discount = discounts[state.config.id] ?: 0.0

        // Written as a negated comparison so that NaN, for which every comparison is false, is
        // rejected along with negatives.
        if (!(discount >= 0.0)) {
            throw IllegalArgumentException("${state.config.nombre}: descuento invalido.")
        }

        // 0.001 of slack absorbs floating-point rounding: a discount of 11.5 against a gross that
        // sums to 11.4999999 still passes.
        if (!(discount <= gross + 0.001)) {
            throw IllegalArgumentException("${state.config.nombre}: el descuento no puede superar el valor producido.")
        }

        // Counters for channels the copier lacks are sent as 0, whatever the printer reports.
        val copiaBn = if (state.config.tieneCopiaBn) current.copiaBn else 0L
        val impresionBn = if (state.config.tieneImpresionBn) current.impresionBn else 0L

        // A copier with copy colour but no print colour reports both as one colour count. With
        // current copy colour 600 and print colour 500, it sends copia_color 1100 and
        // impresion_color 0.
        val copiaColor = when {
            !state.config.tieneCopiaColor -> 0L
            !state.config.tieneImpresionColor -> current.copiaColor + current.impresionColor
            else -> current.copiaColor
        }

        val impresionColor = if (state.config.tieneImpresionColor) current.impresionColor else 0L

        // Clamped because the tolerance above allows a discount up to 0.001 over the gross.
        val net = (gross - discount).coerceAtLeast(0.0)

        registros.put(
            JSONObject()
                .put("copiadora_id", state.config.id)
                .put("copia_bn", copiaBn)
                .put("impresion_bn", impresionBn)
                .put("copia_color", copiaColor)
                .put("impresion_color", impresionColor)
                .put("descuento_total", discount)
                .put("valor_cobrado", net)
                .put("observacion", observations[state.config.id].orEmpty().trim())
        )
    }

    // The top-level body holds the closing date plus one record per copier, in list order.
    return JSONObject()
        .put("fecha", fecha)
        .put("registros", registros)
}
/**
 * Fetches the last saved counters. A failed call, or a body that is not a JSON object, gives null,
 * while missing fields read as 0.
 */
internal suspend fun loadLastCounter(
    repository: FenixRepository,
    copierId: Int
): CounterSnapshot? =
    when (val result = repository.getJson("/copiadoras/$copierId/ultimo-contador")) {
        is FenixCallResult.Failure -> null
        is FenixCallResult.Success -> {
            val payload = result.response.jsonObject ?: runCatching { JSONObject(result.response.raw) }.getOrNull()
            payload?.let {
                CounterSnapshot(
                    copiaBn = it.optLong("copia_bn"),
                    impresionBn = it.optLong("impresion_bn"),
                    copiaColor = it.optLong("copia_color"),
                    impresionColor = it.optLong("impresion_color")
                )
            }
        }
    }

/**
 * Branch-scoped key for the remembered IP, using the serial when present and otherwise the copier
 * id. Branch 7 with serial AB12 gives "ip_7_AB12", and no branch with id 12 and no serial gives
 * "ip_sesion_12".
 */
internal fun ipKey(config: CopierConfig, sucursalId: Long?): String =
    "ip_${sucursalId ?: "sesion"}_${config.serie?.takeIf { it.isNotBlank() } ?: config.id}"

/**
 * Key without the branch part, such as "ip_AB12". readCounter reads it only as a fallback, and
 * readState writes under ipKey.
 */
internal fun legacyIpKey(config: CopierConfig): String =
    "ip_${config.serie?.takeIf { it.isNotBlank() } ?: config.id}"

/**
 * Header row with the title and the branch name, falling back to "Sucursal #id" and then to a
 * fixed text when neither is known.
 */
internal class CopiadorasHeader(
    private val sucursalName: String,
    private val sucursalId: Long?,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Copiadoras", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black, color = fenixBlue)
            Text(
                sucursalName.ifBlank { sucursalId?.let { "Sucursal #$it" } ?: "Sucursal no informada" },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** Reading status, the re-read action and the day's totals. */
internal class ReadingStatusCard(
    private val statusText: MutableState<String>,
    private val scope: CoroutineScope,
    private val repository: FenixRepository,
    private val sucursalId: Long?,
    private val prefs: SharedPreferences,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val states: MutableState<List<CopierLiveState>>,
    private val netTotal: Double,
    private val estimatedTotal: Double,
    private val discountTotal: Double,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        FenixCard(title = "Lectura SNMP", subtitle = statusText.value) {
            // Re-read reuses the full loading sequence without forcing discovery and keeps the
            // discount and observation maps. It is disabled while loading is true.
            Button(
                onClick = { scope.launch { loadAndReadAutomatically(repository, sucursalId, loading, error, statusText, states, prefs, false) } },
                enabled = !loading.value,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (loading.value) "Leyendo…" else "Releer contadores") }
            // The totals are plain constructor values, so this line shows the figures from the
            // composition that built the card.
            Text("Bruto ${usd(estimatedTotal)} · Descuentos ${usd(discountTotal)} · Neto ${usd(netTotal)}", fontWeight = FontWeight.SemiBold)
        }
    }
}

internal class CopiadorasError(
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        ErrorText(error.value)
    }
}

/** A copier row: its card, and the button that opens the discount and observation dialog. */
internal class CopierRow(
    private val items: List<CopierLiveState>,
    private val closing: MutableState<Boolean>,
    private val discounts: MutableState<Map<Int, Double>>,
    private val discountDraft: MutableState<String>,
    private val observations: MutableState<Map<Int, String>>,
    private val observationDraft: MutableState<String>,
    private val discountError: MutableState<String?>,
    private val discountDialogCopierId: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // items is the list captured when the row was built, and index comes from the lazy list
        // sized from that same list.
        val state = items[index]
        val id = state.config.id
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            CopierCard(state)
            // Opening the dialog seeds the drafts from the stored values: a saved 2.5 appears as
            // "2.5" and a missing one as empty. It then clears any old validation text and sets
            // the id last, which makes the screen show the dialog. The button is disabled during a
            // close and for copiers without a live reading.
            OutlinedButton(
                onClick = {
                    discountDraft.value = discounts.value[id]?.toString().orEmpty()
                    observationDraft.value = observations.value[id].orEmpty()
                    discountError.value = null
                    discountDialogCopierId.value = id
                },
                enabled = !closing.value && state.current != null,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Descuento / observación ${state.config.nombre}: ${usd(discounts.value[id] ?: 0.0)}") }
            // Only non-blank observations are echoed under the button.
            observations.value[id]?.takeIf { it.isNotBlank() }?.let { Text("Obs.: $it", style = MaterialTheme.typography.bodySmall) }
        }
    }
}

@Composable
internal fun CloseButtonLabel(closing: MutableState<Boolean>) {
    // The label switches to a progress text while closing is true.
    Text(if (closing.value) "Cerrando…" else "CERRAR DÍA", fontWeight = FontWeight.Bold)
}

/**
 * These setters write the snapshot-state holders, and each write recomposes the readers, such as
 * the status card and the copier list.
 */
private fun setLoading(loading: MutableState<Boolean>, value: Boolean) {
    loading.value = value
}

private fun setError(error: MutableState<String?>, value: String?) {
    error.value = value
}

private fun setStatusText(statusText: MutableState<String>, value: String) {
    statusText.value = value
}

private fun setStates(states: MutableState<List<CopierLiveState>>, value: List<CopierLiveState>) {
    states.value = value
}

/**
 * The copier with its last closed counters from FENIX and the address remembered for it (the
 * branch-scoped key first, then the older unscoped one); forceDiscovery forgets the address.
 */
private suspend fun readCounter(
    config: CopierConfig,
    forceDiscovery: Boolean,
    prefs: SharedPreferences,
    sucursalId: Long?,
    repository: FenixRepository,
): CopierLiveState = CopierLiveState(
    config = config,
    ip = if (forceDiscovery) null else prefs.getString(ipKey(config, sucursalId), null) ?: prefs.getString(legacyIpKey(config), null),
    previous = loadLastCounter(repository, config.id),
    reading = true,
)

/** Reads the copier at its known address; without one it stays offline until discovery. */
private suspend fun probeSnmp(state: CopierLiveState, prefs: SharedPreferences, sucursalId: Long?): CopierLiveState {
    // Without an address, the state is marked done and offline, which is what makes
    // loadAndReadAutomatically scan for that brand.
    val ip = state.ip ?: return state.copy(reading = false, online = false)
    return readState(prefs, sucursalId, state, ip)
}

/** Tries the discovered printers of the copier's brand, the one with its serial first. */
private suspend fun probeDiscovered(
    state: CopierLiveState,
    ricohDiscovered: List<DiscoveredRicoh>,
    epsonDiscovered: List<DiscoveredPrinter>,
    prefs: SharedPreferences,
    sucursalId: Long?,
): CopierLiveState {
    // Copiers already online from their remembered IP are not read again.
    if (state.online) return state
    val serie = state.config.serie?.trim().orEmpty()
    // Candidates come only from the scan for this copier's brand. Sorting on the boolean puts a
    // serial match first, and because the sort is stable the rest keep scan order.
    val candidates = when (printerBrand(state.config)) {
        "RICOH" -> ricohDiscovered.map { it.ip to it.serial }
        "EPSON" -> epsonDiscovered.map { it.ip to it.serial }
        else -> emptyList()
    }.sortedByDescending { (_, serial) -> serie.isNotBlank() && serial.equals(serie, true) }
    // Stops at the first candidate that readState accepts. Since readState checks the serial, with
    // a serial on record only the matching printer can succeed; without one, the first printer
    // that answers is taken.
    for ((ip, _) in candidates) {
        val read = readState(prefs, sucursalId, state, ip)
        if (read.online) return read
    }
    // If no candidate answers, the state from before this step is returned, so errors from the
    // failed attempts are not shown.
    return state
}

@Composable
internal fun CopierCardSurfaceContent(state: CopierLiveState) {
    Text(
        when {
            state.reading -> "Leyendo…"
            state.online -> "En línea"
            else -> "Sin conexión"
        },
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        style = MaterialTheme.typography.labelLarge,
    )
}

@Composable
internal fun CopierCardWarningContent(warning: String) {
    Text(warning, modifier = Modifier.padding(10.dp), style = MaterialTheme.typography.bodySmall)
}
