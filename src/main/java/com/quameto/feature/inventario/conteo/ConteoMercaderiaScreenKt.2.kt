package com.quameto.feature.inventario.conteo

import androidx.compose.runtime.MutableState
import com.quameto.core.network.FenixCallResult
import com.quameto.core.network.FenixRepository

private fun limpiarSeleccion(selected: MutableState<ConteoSugerencia?>, cantidad: MutableState<String>, query: MutableState<String>, sugerencias: MutableState<List<ConteoSugerencia>>, error: MutableState<String?>, searchGeneration: MutableState<Int>) {
    selected.value = null
    cantidad.value = ""
    query.value = ""
    sugerencias.value = emptyList()
    error.value = null
    // Bumping the generation marks any search still in flight as stale, so its late results are
    // not written back into the suggestions just cleared.
    searchGeneration.value++
}

private suspend fun cargarPendientes(repository: FenixRepository, error: MutableState<String?>, pendientes: MutableState<List<ConteoPendiente>>, cicloId: Int) {
    val result = repository.getJson("/api/inventario/control/ciclos/$cicloId/pendientes")
    when (result) {
        is FenixCallResult.Success -> {
            pendientes.value = parsePendientes(result)
            error.value = null
        }
        is FenixCallResult.Failure -> {
            // A failed pending-items load also empties the list, so items from an earlier cycle
            // are never shown beside the error.
            error.value = result.message
            pendientes.value = emptyList()
        }
    }
}

// Loads the active cycle and, when there is one, its pending items.
private suspend fun cargarEstado(repository: FenixRepository, loading: MutableState<Boolean>, error: MutableState<String?>, ciclo: MutableState<ConteoCiclo?>, pendientes: MutableState<List<ConteoPendiente>>) {
    loading.value = true
    error.value = null
    when (val result = repository.getJson("/api/inventario/control/ciclo-activo")) {
        is FenixCallResult.Success -> {
            val active = parseCiclo(result)
            ciclo.value = active
            if (active == null) {
                pendientes.value = emptyList()
            } else {
                // The active cycle stays set even if this call fails; only its pending list and
                // the error reflect the failure.
                cargarPendientes(repository, error, pendientes, active.id)
            }
        }
        is FenixCallResult.Failure -> {
            ciclo.value = null
            pendientes.value = emptyList()
            error.value = result.message
        }
    }
    // Not in a finally block, so if a call throws, loading stays true.
    loading.value = false
}
