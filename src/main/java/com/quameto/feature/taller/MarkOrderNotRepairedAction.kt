/*
 * Marks the selected workshop order as NO REPARADO through a PUT to the state-change endpoint,
 * using the same shared Compose state holders and the same guard sequence as the annul action. A
 * terminal order or a trimmed reason under 10 characters stops it with only an error message set.
 * A valid request toggles the loading flag around the call and stores the server's message and raw
 * body.
 */
package com.quameto.feature.taller

import androidx.compose.runtime.MutableState
import com.quameto.core.network.FenixCallResult
import com.quameto.core.network.FenixRepository
import kotlinx.coroutines.CoroutineScope

// Marks the selected order as NO REPARADO after validating its state and the reason.
internal class MarkOrderNotRepairedAction(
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
        // A missing selection ends the call silently, so no validation message appears.
        val current = selectedOrder.value ?: return
        val motivo = motivoCambio.value.trim()

        if (isTerminalWorkshopState(current.estadoServicio)) {
            error.value = "Esta orden ya está en un estado final y no permite marcar NO REPARADO."
            success.value = null
            return
        }

        // Checked on the trimmed text: "Falta pieza" has 11 characters and passes, while "sin
        // stock" has 9 and fails.
        if (motivo.length < 10) {
            error.value = "Para NO REPARADO el motivo es obligatorio y debe tener mínimo 10 caracteres."
            success.value = null
            return
        }

        loadingAction.value = true
        error.value = null
        success.value = null

        when (
            val result = repository.putJson(
                "/api/detalle_orden/cambiar_estado_orden/${current.id}",
                notRepairedPayload(motivo)
            )
        ) {
            is FenixCallResult.Success -> {
                success.value = result.response.message ?: "Orden marcada como NO REPARADO."
                detailRaw.value = result.response.raw
                // On success the selected order and its entry in the list take the NO REPARADO
                // state locally.
                updateSelectedState(selectedOrder, orders, TALLER_ESTADO_NO_REPARADO)
                motivoCambio.value = ""
            }
            is FenixCallResult.Failure -> {
                error.value = result.message
                // On failure the raw body is still kept in detailRaw, and the reason is not
                // cleared.
                detailRaw.value = result.raw
            }
        }

        loadingAction.value = false
    }
}
