/*
 * Asks the server to regenerate an order's print document and passes any PDF link in the reply to
 * the caller's web opener. The raw reply, from success or failure, goes into print state that is
 * kept apart from the detail text. Messages are cleared before the request.
 */
package com.quameto.feature.taller

import androidx.compose.runtime.MutableState
import com.quameto.core.network.FenixCallResult
import com.quameto.core.network.FenixRepository
import kotlinx.coroutines.CoroutineScope

// Requests a reprint of the selected order and opens the returned PDF, if any.
internal class ReprintOrderAction(
    private val repository: FenixRepository,
    private val onOpenWeb: (String) -> Unit,
    private val selectedOrder: MutableState<TallerOrderSummary?>,
    private val loadingAction: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val success: MutableState<String?>,
    private val printRaw: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val order = selectedOrder.value ?: return
        loadingAction.value = true
        error.value = null
        success.value = null

        when (val result = repository.getJson("/api/detalle_orden/reimprimir/${order.id}")) {
            is FenixCallResult.Success -> {
                printRaw.value = result.response.raw
                success.value = result.response.message ?: "Reimpresión generada."
                // The link is read from the parsed JSON object, not the raw text. A missing or
                // blank link still counts as success; it just opens nothing.
                val pdfUrl = extractPdfUrl(result.response.jsonObject)
                if (!pdfUrl.isNullOrBlank()) onOpenWeb(pdfUrl)
            }
            is FenixCallResult.Failure -> {
                error.value = result.message
                printRaw.value = result.raw
            }
        }

        loadingAction.value = false
    }
}
