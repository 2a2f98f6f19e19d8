/*
 * Runs one earnings request in the same order as the KPI load: it sets the loading flag, clears
 * the messages, builds parameters from the date range and calls the endpoint. It then updates the
 * states and lowers the flag. Unlike the KPI load, a failure also sets the row list to empty
 * instead of keeping the rows from an earlier range.
 */
package com.quameto.feature.taller

import androidx.compose.runtime.MutableState
import com.quameto.core.network.FenixCallResult
import com.quameto.core.network.FenixRepository
import kotlinx.coroutines.CoroutineScope

// Loads the workshop earnings report; an empty result is reported as an error instead of a success.
internal class LoadGananciasAction(
    private val repository: FenixRepository,
    private val loadingGanancias: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val success: MutableState<String?>,
    private val fechaInicio: MutableState<String>,
    private val fechaFin: MutableState<String>,
    private val gananciasRaw: MutableState<String?>,
    private val ganancias: MutableState<List<TallerGananciaRow>>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        loadingGanancias.value = true
        error.value = null
        success.value = null
        val params = buildDashboardParams(fechaInicio.value, fechaFin.value)
        when (
            val result = repository.getJson("/api/detalle_orden/detalle_ventas/ganancias_st", params)
        ) {
            is FenixCallResult.Success -> {
                gananciasRaw.value = result.response.raw
                // ganancias is assigned before the two checks below, which both read this freshly
                // parsed list.
                ganancias.value = parseGananciasTaller(result.response.jsonObject, result.response.jsonArray)
                // Example: zero parsed rows leave success null and set the error text below, while
                // gananciasRaw still holds the raw body of the successful call.
                success.value = if (ganancias.value.isNotEmpty()) "Reporte de ganancias cargado correctamente." else null
                if (ganancias.value.isEmpty()) {
                    error.value = "No se encontraron registros de ganancias con esos filtros."
                }
            }
            is FenixCallResult.Failure -> {
                error.value = result.message
                gananciasRaw.value = result.raw
                ganancias.value = emptyList()
            }
        }
        loadingGanancias.value = false
    }
}
