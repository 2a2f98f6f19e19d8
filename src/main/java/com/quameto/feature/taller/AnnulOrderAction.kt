/*
 * Annuls the selected workshop order through a DELETE call, reading and writing only the Compose
 * state holders it shares with the screen. Terminal orders and short reasons are rejected by
 * setting the error text; otherwise it raises the loading flag, sends the trimmed reason with
 * audit fields, and writes the outcome back into those same holders.
 */
package com.quameto.feature.taller

import androidx.compose.runtime.MutableState
import com.quameto.core.network.FenixCallResult
import com.quameto.core.network.FenixRepository
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Annuls the selected order after validating its state and the reason.
internal class AnnulOrderAction(
    private val repository: FenixRepository,
    private val selectedOrder: MutableState<TallerOrderSummary?>,
    private val motivoCambio: MutableState<String>,
    private val error: MutableState<String?>,
    private val success: MutableState<String?>,
    private val loadingAction: MutableState<Boolean>,
    private val detailRaw: MutableState<String?>,
    private val orders: MutableState<List<TallerOrderSummary>>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // With no order selected it returns at once, leaving every message and flag unchanged.
        val current = selectedOrder.value ?: return
        val motivo = motivoCambio.value.trim()

        if (isTerminalWorkshopState(current.estadoServicio)) {
            error.value = "Esta orden ya está en un estado final y no permite anulación desde Android."
            success.value = null
            return
        }

        // Length is counted after trimming, so "  revisado  " counts 8 characters and is rejected;
        // the terminal-state check runs first, so a final order shows that error whatever the
        // reason.
        if (motivo.length < 10) {
            error.value = "Para ANULAR una orden debe ingresar un motivo mínimo de 10 caracteres."
            success.value = null
            return
        }

        loadingAction.value = true
        error.value = null
        success.value = null

        val payload = JSONObject()
            .put("motivo", motivo)
            .put("origen", "ANDROID_TALLER")
            .put("auditoria", true)

        when (
            val result = repository.deleteJson(
                "/api/detalle_orden/eliminar/${current.id}",
                payload
            )
        ) {
            is FenixCallResult.Success -> {
                success.value = result.response.message ?: "Orden anulada correctamente."
                detailRaw.value = result.response.raw
                // Updates the local order state and list to the annulled state so the screen
                // reflects the change without reloading.
                updateSelectedState(selectedOrder, orders, TALLER_ESTADO_ANULADA)
                // The reason is cleared only on success; after a failure it stays in the field for
                // a retry.
                motivoCambio.value = ""
            }
            is FenixCallResult.Failure -> {
                error.value = result.message
                detailRaw.value = result.raw
            }
        }

        // Reached after either branch, so the loading flag drops on both success and failure.
        loadingAction.value = false
    }
}
