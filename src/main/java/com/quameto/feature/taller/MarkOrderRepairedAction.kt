/*
 * Sends a REPARADO state change for the selected order once two local checks pass, then copies the
 * result into shared Compose state. If a check fails, the action only sets an error and returns,
 * so no loading flag or request is started.
 */
package com.quameto.feature.taller

import androidx.compose.runtime.MutableState
import com.quameto.core.network.FenixCallResult
import com.quameto.core.network.FenixRepository
import kotlinx.coroutines.CoroutineScope

// Marks the selected order as REPARADO after validating its state and the given reason.
internal class MarkOrderRepairedAction(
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
        val order = selectedOrder.value ?: return
        // Trimming comes first, so a reason like "  abc  " counts as 3 characters and fails the
        // length check.
        val motivo = motivoCambio.value.trim()

        if (isTerminalWorkshopState(order.estadoServicio)) {
            error.value = "Esta orden ya está en un estado final y no permite marcar REPARADO."
            success.value = null
            return
        }
        if (motivo.length < 5) {
            error.value = "Ingrese un motivo mínimo de 5 caracteres para marcar REPARADO."
            success.value = null
            return
        }

        loadingAction.value = true
        error.value = null
        success.value = null

        when (val result = repository.putJson("/api/detalle_orden/cambiar_estado_orden/${order.id}", repairedPayload(motivo))) {
            is FenixCallResult.Success -> {
                success.value = result.response.message ?: "Orden marcada como REPARADO."
                detailRaw.value = result.response.raw
                // On success the local selection and order list take the new state without a
                // reload. A failure leaves them as they were.
                updateSelectedState(selectedOrder, orders, TALLER_ESTADO_REPARADO)
                // Clearing the reason means any later change needs a new one. After a failure the
                // reason is kept so the user can retry.
                motivoCambio.value = ""
            }
            is FenixCallResult.Failure -> {
                error.value = result.message
                detailRaw.value = result.raw
            }
        }

        loadingAction.value = false
    }
}
