/*
 * Shows the taller dashboard filters inside a titled FenixCard. The card takes the screen's shared
 * states, repository and coroutine scope and passes every one of them to DashboardFiltersContent.
 * That content is built and called inside the card's content slot, so the filters and their load
 * actions read and write the same state the rest of the screen observes.
 */
package com.quameto.feature.taller

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quameto.core.designsystem.FenixCard
import com.quameto.core.network.FenixRepository
import kotlinx.coroutines.CoroutineScope

internal class DashboardFiltersCard(
    private val onOpenWeb: (String) -> Unit,
    private val fechaInicio: MutableState<String>,
    private val fechaFin: MutableState<String>,
    private val scope: CoroutineScope,
    private val repository: FenixRepository,
    private val loadingKpis: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val success: MutableState<String?>,
    private val kpiRaw: MutableState<String?>,
    private val kpis: MutableState<TallerDashboardKpis?>,
    private val loadingGanancias: MutableState<Boolean>,
    private val gananciasRaw: MutableState<String?>,
    private val ganancias: MutableState<List<TallerGananciaRow>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        FenixCard(
            title = "Filtros",
            subtitle = "Rango opcional para reportes del taller.",
            content = { DashboardFiltersContent(
                onOpenWeb,
                fechaInicio,
                fechaFin,
                scope,
                repository,
                loadingKpis,
                error,
                success,
                kpiRaw,
                kpis,
                loadingGanancias,
                gananciasRaw,
                ganancias,
            )() },
        )
    }
}
