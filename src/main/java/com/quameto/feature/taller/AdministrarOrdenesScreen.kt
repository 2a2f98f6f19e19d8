/*
 * Shows a workshop screen that lists orders, lets the user pick one, run state changes or a
 * reprint on it, and preview raw server responses. All state is created once in
 * AdministrarOrdenesScreen and handed by reference to small item classes. Each item class's invoke
 * renders one LazyColumn item. A write made by one item, such as choosing an order, recomposes the
 * others that read that state. Actions launched from the selected-order panel run in the screen's
 * coroutine scope and are given the shared error, success, detail and print states. A terminal
 * service state, judged by isTerminalWorkshopState, disables the panel's state-change controls.
 */
package com.quameto.feature.taller

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameto.core.designsystem.FenixCard
import com.quameto.core.designsystem.JsonPreview
import com.quameto.core.designsystem.LoadingButton
import com.quameto.core.network.FenixRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Locale

/**
 * The list is built from state: the panel item exists only while an order is selected, and the
 * detail and reprint cards only while their raw text is non-blank, so clearing those states
 * removes the items.
 */
@Composable
fun AdministrarOrdenesScreen(
    repository: FenixRepository,
    onOpenWeb: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // One scope serves every action launched from this screen; coroutines started in it are
    // cancelled when the composable leaves the composition.
    val scope = rememberCoroutineScope()
    // Each state survives recomposition but not leaving the composition, and is passed as the
    // MutableState itself, so item classes read and write it directly rather than through
    // callbacks.
    val query = remember { mutableStateOf("") }
    val orders = remember { mutableStateOf<List<TallerOrderSummary>>(emptyList()) }
    val selectedOrder = remember { mutableStateOf<TallerOrderSummary?>(null) }
    val detailRaw = remember { mutableStateOf<String?>(null) }
    val printRaw = remember { mutableStateOf<String?>(null) }
    val motivoCambio = remember { mutableStateOf("") }
    val loadingList = remember { mutableStateOf(false) }
    val loadingDetail = remember { mutableStateOf(false) }
    val loadingAction = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val success = remember { mutableStateOf<String?>(null) }

    LazyColumn(modifier = modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Text("Administrar órdenes", style = MaterialTheme.typography.headlineSmall)
        }
        item {
            // The trailing (this) passes the LazyItemScope to the item object's invoke; a new item
            // object is constructed each time this item lambda runs.
            OrderSearchCard(
                query = query,
                scope = scope,
                repository = repository,
                onOpenWeb = onOpenWeb,
                loadingList = loadingList,
                error = error,
                success = success,
                detailRaw = detailRaw,
                printRaw = printRaw,
                orders = orders,
                selectedOrder = selectedOrder,
            )(this)
        }

        // Reading selectedOrder.value here makes the list content recompose when the selection
        // changes, adding or removing the panel item.
        selectedOrder.value?.let { order ->
            item {
                SelectedOrderItem(
                    order = order,
                    scope = scope,
                    repository = repository,
                    onOpenWeb = onOpenWeb,
                    motivoCambio = motivoCambio,
                    loadingDetail = loadingDetail,
                    loadingAction = loadingAction,
                    selectedOrder = selectedOrder,
                    error = error,
                    success = success,
                    detailRaw = detailRaw,
                    printRaw = printRaw,
                    orders = orders,
                )(this)
            }
        }

        item {
            OrderCountHeader(orders)(this)
        }
        // Items are keyed by order.id, so ids must be unique within the list, because LazyColumn
        // throws on a duplicate key.
        items(orders.value, key = { order -> order.id }) { order ->
            OrderListItem(
                order,
                selectedOrder,
                detailRaw,
                printRaw,
                error,
                success,
                motivoCambio,
            )(this)
        }

        // isNullOrBlank rejects both null and whitespace-only text, so an empty server answer
        // shows no card.
        if (!detailRaw.value.isNullOrBlank()) {
            item {
                OrderDetailItem(detailRaw)(this)
            }
        }

        if (!printRaw.value.isNullOrBlank()) {
            item {
                OrderReprintItem(printRaw)(this)
            }
        }
    }
}

/**
 * Prefixes a dollar sign to whatever text roundMoney returns for the value.
 */
private fun moneyAdmin(value: Double): String = "$" + roundMoney(value)

/**
 * Tries pdf_endpoint, then pdf_url, then pdf_path, and returns the first non-blank one; optString
 * yields the empty default for a missing key, so absent or blank fields fall through. A null json,
 * or all three blank, gives null. Example: {"pdf_url":"a.pdf","pdf_path":"b"} yields a.pdf.
 */
internal fun extractPdfUrl(json: JSONObject?): String? =
    json?.optString("pdf_endpoint", "")?.takeIf { it.isNotBlank() }
        ?: json?.optString("pdf_url", "")?.takeIf { it.isNotBlank() }
        ?: json?.optString("pdf_path", "")?.takeIf { it.isNotBlank() }

// Applies the new service state to the selected order and to its entry in the list.
internal fun updateSelectedState(
    selectedOrder: MutableState<TallerOrderSummary?>,
    orders: MutableState<List<TallerOrderSummary>>,
    newState: String,
) {
    // With no selection nothing changes; otherwise every list entry with the selected id gets the
    // new state, and the selection is replaced by a copy so the panel and the list show the same
    // value.
    val current = selectedOrder.value ?: return
    orders.value = orders.value.map { if (it.id == current.id) it.copy(estadoServicio = newState) else it }
    selectedOrder.value = current.copy(estadoServicio = newState)
}

internal fun isTerminalWorkshopState(state: String): Boolean {
    // Trimming, root-locale upper-casing and turning underscores into spaces make " entregado" and
    // "Anulada" match; only the exact words in the set count, so "ENTREGADO_PARCIAL" becomes
    // "ENTREGADO PARCIAL" and is not terminal.
    val normalized = state.trim().uppercase(Locale.ROOT).replace("_", " ")
    return normalized in setOf("ENTREGADO", "ENTREGADA", "FINALIZADA", "FINALIZADO", "ANULADA", "ANULADO")
}

@Composable
internal fun TallerSelectedOrderPanel(
    order: TallerOrderSummary,
    motivoCambio: String,
    onMotivoChange: (String) -> Unit,
    loadingDetail: Boolean,
    loadingAction: Boolean,
    onDetalle: () -> Unit,
    onReimprimir: () -> Unit,
    onReparado: () -> Unit,
    onNoReparado: () -> Unit,
    onAnular: () -> Unit,
) {
    // A locked order keeps Detalle and Reimprimir usable; only the motive field, the two repair
    // buttons and ANULAR are disabled.
    val locked = isTerminalWorkshopState(order.estadoServicio)
    FenixCard(
        title = "Orden seleccionada #${order.id}",
        subtitle = "${order.estadoServicio} · ${order.fechaIngreso}",
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(order.cliente, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text("Cédula: ${order.cedula.ifBlank { "Sin documento" }}")
            Text("Teléfono: ${order.telefono.ifBlank { "Sin teléfono" }}")
            Text("Equipo: ${order.equipo}")
            Text("Serie/IMEI: ${order.serie.ifBlank { "Sin serie" }}")
            Text("Técnico: ${order.tecnico.ifBlank { "No asignado" }}")
            Text("Total: ${moneyAdmin(order.total)}")
            if (locked) {
                Text("Estado final: las acciones de cambio de estado están bloqueadas.", fontWeight = FontWeight.SemiBold)
            }
            HorizontalDivider()
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Detalle follows its own loadingDetail flag, while Reimprimir shares
                // loadingAction with the state-change controls, so a running reprint also disables
                // the motive field and ANULAR.
                LoadingButton("Detalle", loadingDetail, modifier = Modifier.weight(1f), onClick = { onDetalle() })
                LoadingButton("Reimprimir", loadingAction, modifier = Modifier.weight(1f), onClick = { onReimprimir() })
            }
            // The field is disabled during any action and on a locked order, so the motive cannot
            // be edited while an action that was given it is running.
            OutlinedTextField(
                value = motivoCambio,
                onValueChange = onMotivoChange,
                label = { Text("Motivo del cambio") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loadingAction && !locked,
                minLines = 2,
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                LoadingButton("REPARADO", loadingAction, modifier = Modifier.weight(1f), enabled = !locked, onClick = { onReparado() })
                LoadingButton("NO REPARADO", loadingAction, modifier = Modifier.weight(1f), enabled = !locked, onClick = { onNoReparado() })
            }
            // ANULAR is a plain OutlinedButton, so its busy and locked disabling is computed here
            // from loadingAction and locked.
            OutlinedButton(onClick = onAnular, modifier = Modifier.fillMaxWidth(), enabled = !loadingAction && !locked) {
                Text("ANULAR")
            }
        }
    }
}

@Composable
internal fun TallerOrderCard(
    order: TallerOrderSummary,
    selected: Boolean,
    onSelect: () -> Unit,
) {
    // The whole card and its button call the same onSelect; the caller decides the selected flag,
    // which only adds a check mark to the title.
    FenixCard(
        modifier = Modifier.clickable(onClick = onSelect),
        title = "${if (selected) "✓ Orden #" else "Orden #"}${order.id}",
        subtitle = "${order.estadoServicio} · ${order.fechaIngreso}",
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(order.cliente, fontWeight = FontWeight.SemiBold)
            Text("Equipo: ${order.equipo}")
            Text("Serie/IMEI: ${order.serie.ifBlank { "Sin serie" }}")
            Text("Teléfono: ${order.telefono.ifBlank { "Sin teléfono" }}")
            Text("Técnico: ${order.tecnico.ifBlank { "No asignado" }}")
            Text("Total: ${moneyAdmin(order.total)}")
            Button(onClick = onSelect, modifier = Modifier.fillMaxWidth()) { Text("Seleccionada") }
        }
    }
}

/** The selected order's panel; each action runs its closure in the screen's scope. */
internal class SelectedOrderItem(
    private val order: TallerOrderSummary,
    private val scope: CoroutineScope,
    private val repository: FenixRepository,
    private val onOpenWeb: (String) -> Unit,
    private val motivoCambio: MutableState<String>,
    private val loadingDetail: MutableState<Boolean>,
    private val loadingAction: MutableState<Boolean>,
    private val selectedOrder: MutableState<TallerOrderSummary?>,
    private val error: MutableState<String?>,
    private val success: MutableState<String?>,
    private val detailRaw: MutableState<String?>,
    private val printRaw: MutableState<String?>,
    private val orders: MutableState<List<TallerOrderSummary>>,
) {
    /**
     * Each click constructs a fresh action object from the current state references and passes it
     * as the launch block, which requires those action classes to be suspend CoroutineScope
     * receivers; repeated clicks start separate coroutines in the screen scope.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        TallerSelectedOrderPanel(
            order = order,
            motivoCambio = motivoCambio.value,
            onMotivoChange = { motivoCambio.value = it },
            loadingDetail = loadingDetail.value,
            loadingAction = loadingAction.value,
            onDetalle = { scope.launch(block = LoadOrderDetailAction(repository, selectedOrder, loadingDetail, error, success, detailRaw)) },
            onReimprimir = { scope.launch(block = ReprintOrderAction(repository, onOpenWeb, selectedOrder, loadingAction, error, success, printRaw)) },
            onReparado = { scope.launch(block = MarkOrderRepairedAction(repository, selectedOrder, motivoCambio, error, success, loadingAction, detailRaw, orders)) },
            onNoReparado = { scope.launch(block = MarkOrderNotRepairedAction(repository, selectedOrder, motivoCambio, error, success, loadingAction, detailRaw, orders)) },
            onAnular = { scope.launch(block = AnnulOrderAction(repository, selectedOrder, motivoCambio, error, success, loadingAction, detailRaw, orders)) },
        )
    }
}

/**
 * The count follows the current list; updateSelectedState maps entries in place, so a state change
 * never alters it.
 */
internal class OrderCountHeader(
    private val orders: MutableState<List<TallerOrderSummary>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Text("Órdenes (${orders.value.size})", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    }
}

/** An order of the list; choosing it clears the previous order's detail, reprint and messages. */
internal class OrderListItem(
    private val order: TallerOrderSummary,
    private val selectedOrder: MutableState<TallerOrderSummary?>,
    private val detailRaw: MutableState<String?>,
    private val printRaw: MutableState<String?>,
    private val error: MutableState<String?>,
    private val success: MutableState<String?>,
    private val motivoCambio: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Selection is compared by id, so the card stays marked after updateSelectedState replaces
        // the selected order with a copy.
        TallerOrderCard(order, selectedOrder.value?.id == order.id) {
            // Besides switching the selection, the previous order's responses, messages and typed
            // motive are cleared, so none of them carries over to the newly chosen order.
            selectedOrder.value = order
            detailRaw.value = null
            printRaw.value = null
            error.value = null
            success.value = null
            motivoCambio.value = ""
        }
    }
}

internal class OrderDetailItem(
    private val detailRaw: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The detail answer is shown through JsonPreview with maxChars 4000; orEmpty covers null,
        // though the item is only added while the text is non-blank.
        FenixCard(title = "Detalle de la orden", subtitle = "Respuesta del servidor.") { JsonPreview(raw = detailRaw.value.orEmpty(), maxChars = 4000) }
    }
}

internal class OrderReprintItem(
    private val printRaw: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The reprint answer uses the same 4000-character preview, fed by printRaw, which choosing
        // another order resets to null.
        FenixCard(title = "Reimpresión", subtitle = "Respuesta del servidor.") { JsonPreview(raw = printRaw.value.orEmpty(), maxChars = 4000) }
    }
}
