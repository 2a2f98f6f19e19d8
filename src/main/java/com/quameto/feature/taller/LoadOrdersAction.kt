/*
 * Fetches the order list and publishes the outcome into Compose states the caller owns. invoke
 * raises the loading flag and clears messages and raw text, calls the list endpoint, then either
 * stores parsed orders and selects the first or empties both.
 */
package com.quameto.feature.taller

import androidx.compose.runtime.MutableState
import com.quameto.core.network.FenixCallResult
import com.quameto.core.network.FenixRepository
import kotlinx.coroutines.CoroutineScope

// Loads the order list, filtered by the current search text when it is not blank.
internal class LoadOrdersAction(
    private val repository: FenixRepository,
    private val loadingList: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val success: MutableState<String?>,
    private val detailRaw: MutableState<String?>,
    private val printRaw: MutableState<String?>,
    private val query: MutableState<String>,
    private val orders: MutableState<List<TallerOrderSummary>>,
    private val selectedOrder: MutableState<TallerOrderSummary?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        loadingList.value = true
        error.value = null
        success.value = null
        // Clearing these drops detail and print text from an earlier selection.
        detailRaw.value = null
        printRaw.value = null
        val cleanQuery = query.value.trim()
        // Whitespace-only text sends no parameters; otherwise the trimmed text goes under three
        // keys, so "  ana " becomes "ana" for each.
        val queryParams = if (cleanQuery.isBlank()) emptyMap() else mapOf("query" to cleanQuery, "busqueda" to cleanQuery, "nombre_cliente" to cleanQuery)
        when (val response = repository.getJson(TALLER_ENDPOINT_LISTAR_ORDENES, queryParams)) {
            is FenixCallResult.Success -> {
                orders.value = parseOrders(response.response.jsonObject, response.response.jsonArray)
                selectedOrder.value = orders.value.firstOrNull()
                // An empty success is reported through error, with selectedOrder already null from
                // firstOrNull.
                if (orders.value.isEmpty()) error.value = "No se encontraron \u00f3rdenes."
            }
            is FenixCallResult.Failure -> {
                error.value = response.message
                orders.value = emptyList()
                selectedOrder.value = null
            }
        }
        // Runs after either branch has stored its result.
        loadingList.value = false
    }
}
