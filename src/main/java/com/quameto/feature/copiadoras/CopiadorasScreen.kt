package com.quameto.feature.copiadoras

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameto.core.common.usd
import com.quameto.core.designsystem.fenixBlue
import com.quameto.core.network.FenixRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun CopiadorasScreen(
    repository: FenixRepository,
    sucursalId: Long? = null,
    sucursalName: String = "",
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // This private preferences file is passed to both the first load and the reload after closing,
    // so both read and write the same stored state.
    val prefs = remember { context.getSharedPreferences("fenix_copiadoras", android.content.Context.MODE_PRIVATE) }
    val copierStatesState = remember { mutableStateOf<List<CopierLiveState>>(emptyList()) }
    var copierStates by copierStatesState
    val loadingState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val statusTextState = remember { mutableStateOf("Preparando lectura automática…") }
    val discountsP03State = remember { mutableStateOf<Map<Int, Double>>(emptyMap()) }
    var discountsP03 by discountsP03State
    val observationsP03State = remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    var observationsP03 by observationsP03State
    val discountDialogCopierIdP03State = remember { mutableStateOf<Int?>(null) }
    var discountDialogCopierIdP03 by discountDialogCopierIdP03State
    val discountDraftP03State = remember { mutableStateOf("") }
    var discountDraftP03 by discountDraftP03State
    val observationDraftP03State = remember { mutableStateOf("") }
    var observationDraftP03 by observationDraftP03State
    val discountErrorP03State = remember { mutableStateOf<String?>(null) }
    var discountErrorP03 by discountErrorP03State
    val showCloseDialogP03State = remember { mutableStateOf(false) }
    var showCloseDialogP03 by showCloseDialogP03State
    val closingP03State = remember { mutableStateOf(false) }
    var closingP03 by closingP03State
    val actionMessageP03State = remember { mutableStateOf<String?>(null) }
    var actionMessageP03 by actionMessageP03State

    // Keyed on the branch id and name, so switching branch clears readings, discounts and
    // observations before the reload; otherwise one branch's discounts would be applied to another
    // branch's copiers.
    LaunchedEffect(sucursalId, sucursalName) {
        copierStates = emptyList()
        discountsP03 = emptyMap()
        observationsP03 = emptyMap()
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
    // and the final flag tells estimatedSaleP02B3 which source was used.
    val estimatedTotal = copierStates
        .filter { it.previous?.allZero == false }
        .sumOf { state ->
            val diff = state.delta ?: legacyAwareDeltaP02B3(state.current, state.previous)
        if (diff == null) 0.0 else estimatedSaleP02B3(state, diff, state.delta != null)
    }
    val discountTotalP03 = copierStates.sumOf { state ->
        discountsP03[state.config.id] ?: 0.0
    }
    // Discounts can exceed the gross, so the net is floored at zero: a gross of 12.0 with 15.0 in
    // discounts shows 0.0, not -3.0.
    val netTotalP03 = (estimatedTotal - discountTotalP03).coerceAtLeast(0.0)
    // The day can only be closed when every copier has a reading and a usable delta.
    val canCloseTodayP03 = copierStates.isNotEmpty() &&
        copierStates.all { state ->
            state.current != null &&
                state.previous?.allZero == false &&
                (state.delta ?: legacyAwareDeltaP02B3(state.current, state.previous)) != null
        } &&
        netTotalP03 > 0.0

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The header, the action and totals block, the error area, the copier rows and the close
        // footer each get their own LazyColumn entry, in that order.
        item(content = CopiadorasScreenCopiadorasScreenClosure2x1x1(sucursalName, sucursalId))
        item(
            content = CopiadorasScreenCopiadorasScreenClosure2x1x2(
                statusTextState,
                scope,
                repository,
                sucursalId,
                prefs,
                loadingState,
                errorState,
                copierStatesState,
                netTotalP03,
                estimatedTotal,
                discountTotalP03,
            ),
        )
        item(content = CopiadorasScreenCopiadorasScreenClosure2x1x3(errorState))
        val copierItems = copierStates
        // Rows are keyed by config.id, so each row's remembered state stays with its copier when
        // the list is reloaded or reordered.
        items(
            count = copierItems.size,
            key = CopiadorasScreenCopiadorasScreenLambdaLambdaInlinedItemsDefaultClosure55x54x2(
                { it: CopierLiveState -> it.config.id },
                copierItems,
            ),
            contentType = CopiadorasScreenCopiadorasScreenLambdaLambdaInlinedItemsDefaultClosure55x54x3(
                CopiadorasScreenCopiadorasScreenLambdaLambdaInlinedItemsDefaultClosure55x54x1,
                copierItems,
            ),
            itemContent = CopiadorasScreenCopiadorasScreenLambdaLambdaInlinedItemsDefaultClosure55x54x4(
                copierItems,
                closingP03State,
                discountsP03State,
                discountDraftP03State,
                observationsP03State,
                observationDraftP03State,
                discountErrorP03State,
                discountDialogCopierIdP03State,
            ),
        )
        item(
            content = CopiadorasScreenCopiadorasScreenClosure2x1x6(
                canCloseTodayP03,
                estimatedTotal,
                discountTotalP03,
                netTotalP03,
                loadingState,
                closingP03State,
                showCloseDialogP03State,
            ),
        )
    }

    // The dialog stays open only while the chosen id still matches a loaded copier; if a reload
    // drops that copier, the lookup returns null and the dialog closes.
    val editingStateP03 = discountDialogCopierIdP03?.let { id -> copierStates.firstOrNull { it.config.id == id } }
    if (editingStateP03 != null) {
        val grossP03 = grossForStateP03(editingStateP03)
        // The draft is parsed leniently, so an empty or unparsable entry previews as no discount.
        // Commas are turned into dots again so a decimal comma still parses.
        val parsedDiscountP03 = discountDraftP03.replace(',', '.').toDoubleOrNull() ?: 0.0
        // Same zero floor as the screen total, so the preview never shows a negative amount to
        // collect.
        val netPreviewP03 = (grossP03 - parsedDiscountP03).coerceAtLeast(0.0)
        AlertDialog(
            onDismissRequest = {
                discountDialogCopierIdP03 = null
                discountErrorP03 = null
            },
            confirmButton = CopiadorasScreenCopiadorasScreenClosure4(
                grossP03,
                editingStateP03,
                discountDraftP03State,
                discountErrorP03State,
                discountsP03State,
                observationsP03State,
                observationDraftP03State,
                discountDialogCopierIdP03State,
            ),
            dismissButton = {
                TextButton(onClick = { discountDialogCopierIdP03 = null; discountErrorP03 = null }) {
                    Text("Cancelar")
                }
            },
            title = { Text("Descuentos del día", fontWeight = FontWeight.Black) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(editingStateP03.config.nombre, fontWeight = FontWeight.Bold)
                    Text("Subtotal: ${usd(grossP03)}")
                    OutlinedTextField(
                        value = discountDraftP03,
                        onValueChange = {
                            discountDraftP03 = it.filter { ch -> ch.isDigit() || ch == '.' || ch == ',' }
                                .replace(',', '.')
                            discountErrorP03 = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Descuento / fallas") },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = observationDraftP03,
                        onValueChange = {
                            observationDraftP03 = it.take(255)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Observaciones") },
                        maxLines = 4,
                        minLines = 2,
                    )
                    Text(
                        "Total a recaudar: ${usd(netPreviewP03)}",
                        color = fenixBlue,
                        fontWeight = FontWeight.Bold,
                    )
                    discountErrorP03?.let {
                        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
        )
    }

    if (showCloseDialogP03) {
        // The closing date is formatted once when the dialog is composed, with Locale.US so the
        // digits stay ASCII whatever the device language. This shown date is the one passed to the
        // close job.
        val todayP03 = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        AlertDialog(
            onDismissRequest = { if (!closingP03) showCloseDialogP03 = false },
            confirmButton = {
                TextButton(
                    enabled = canCloseTodayP03 && !closingP03,
                    onClick = {
                    showCloseDialogP03 = false
                    closingP03 = true
                    error = null
                    scope.launch(
                        block = CopiadorasScreenCopiadorasScreenClosure8x1x1x1(
                            todayP03,
                            repository,
                            copierStatesState,
                            discountsP03State,
                            observationsP03State,
                            errorState,
                            actionMessageP03State,
                            sucursalId,
                            loadingState,
                            statusTextState,
                            prefs,
                            closingP03State,
                        ),
                    )
                }
                ) { Text("CONFIRMAR CIERRE") }
            },
            dismissButton = {
                TextButton(onClick = { showCloseDialogP03 = false }, enabled = !closingP03) { Text("Cancelar") }
            },
            title = { Text("Confirmar cierre diario", fontWeight = FontWeight.Black) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    Text("Fecha: $todayP03")
                    Text("Bruto: ${usd(estimatedTotal)}")
                    Text("Descuento / fallidas: ${usd(discountTotalP03)}")
                    Text(
                        "TOTAL A RECAUDAR: ${usd(netTotalP03)}",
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
    // Once the close job sets a result message, it is shown in a separate dialog that stays until
    // the user acknowledges it.
    actionMessageP03?.let { msg ->
        AlertDialog(
            onDismissRequest = { actionMessageP03 = null },
            confirmButton = { TextButton(onClick = { actionMessageP03 = null }) { Text("OK") } },
            title = { Text("Copiadoras", fontWeight = FontWeight.Black) },
            text = { Text(msg) },
        )
    }
}
