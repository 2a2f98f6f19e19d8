/*
 * Fetches the selected order's detail as raw text. It clears old messages, calls the repository
 * with the order id, and writes back into shared Compose state either the raw response or the
 * failure message with its raw body.
 */
package com.quameto.feature.taller

import androidx.compose.runtime.MutableState
import com.quameto.core.network.FenixCallResult
import com.quameto.core.network.FenixRepository
import kotlinx.coroutines.CoroutineScope

// Loads the raw detail of the currently selected order.
internal class LoadOrderDetailAction(
    private val repository: FenixRepository,
    private val selectedOrder: MutableState<TallerOrderSummary?>,
    private val loadingDetail: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val success: MutableState<String?>,
    private val detailRaw: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // With no selection the call returns at once, so no state changes, including the loading
        // flag.
        val order = selectedOrder.value ?: return
        loadingDetail.value = true
        error.value = null
        success.value = null

        when (val result = repository.getJson("/api/detalle_orden/detalle/${order.id}")) {
            is FenixCallResult.Success -> detailRaw.value = result.response.raw
            is FenixCallResult.Failure -> {
                error.value = result.message
                detailRaw.value = result.raw
            }
        }

        loadingDetail.value = false
    }
}
