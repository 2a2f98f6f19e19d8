/*
 * Runs one KPI request as a suspend function. It raises the loading flag, clears both messages,
 * turns the date range into query parameters and calls the KPI endpoint. It then writes either the
 * parsed KPIs with a success message or the failure message into the shared states, and finally
 * lowers the flag.
 */
package com.quameto.feature.taller

import androidx.compose.runtime.MutableState
import com.quameto.core.network.FenixCallResult
import com.quameto.core.network.FenixRepository
import kotlinx.coroutines.CoroutineScope

// Loads the workshop KPIs for the selected date range and publishes the outcome to the screen state.
internal class LoadDashboardKpisAction(
    private val repository: FenixRepository,
    private val loadingKpis: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val success: MutableState<String?>,
    private val fechaInicio: MutableState<String>,
    private val fechaFin: MutableState<String>,
    private val kpiRaw: MutableState<String?>,
    private val kpis: MutableState<TallerDashboardKpis?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        loadingKpis.value = true
        // Both messages are cleared first so that text from an earlier load does not linger beside
        // this call's outcome.
        error.value = null
        success.value = null
        val params = buildDashboardParams(fechaInicio.value, fechaFin.value)
        when (val result = repository.getJson(TALLER_ENDPOINT_KPIS, params)) {
            is FenixCallResult.Success -> {
                kpiRaw.value = result.response.raw
                kpis.value = parseDashboardKpis(result.response.jsonObject)
                success.value = "KPIs cargados correctamente."
            }
            is FenixCallResult.Failure -> {
                // On failure kpis is left untouched, so the last parsed KPIs stay in place while
                // kpiRaw holds the failed response.
                error.value = result.message
                kpiRaw.value = result.raw
            }
        }
        loadingKpis.value = false
    }
}
