package com.quameto.feature.inventario.conteo

import androidx.compose.runtime.MutableState
import com.quameto.core.network.FenixCallResult
import com.quameto.core.network.FenixRepository
import org.json.JSONObject

private suspend fun abrirCiclo(
    repository: FenixRepository,
    ciclo: MutableState<ConteoCiclo?>,
    pendientes: MutableState<List<ConteoPendiente>>,
    error: MutableState<String?>,
    success: MutableState<String?>,
    openingCycle: MutableState<Boolean>,
) {
    openingCycle.value = true
    error.value = null
    success.value = null
    when (val result = repository.postJson("/api/inventario/control/ciclos", JSONObject())) {
        is FenixCallResult.Success -> {
            val parsed = parseCiclo(result)
            if (parsed == null) {
                error.value = result.response.message ?: "El servidor no devolvió el ciclo creado."
            } else {
                ciclo.value = parsed
                success.value = result.response.message ?: "Ciclo abierto."
                // Pending items are loaded with the id of the cycle just created, before the
                // opening flag is cleared.
                cargarPendientes(repository, error, pendientes, parsed.id)
            }
        }
        is FenixCallResult.Failure -> error.value = result.message
    }
    openingCycle.value = false
}

private suspend fun buscarProductos(
    repository: FenixRepository,
    term: String,
    exact: Boolean,
    sugerencias: MutableState<List<ConteoSugerencia>>,
    selected: MutableState<ConteoSugerencia?>,
    query: MutableState<String>,
    pendientes: MutableState<List<ConteoPendiente>>,
    loadingSearch: MutableState<Boolean>,
    error: MutableState<String?>,
    success: MutableState<String?>,
    cantidad: MutableState<String>,
    searchGeneration: MutableState<Int>,
    autoSelectExact: Boolean = false,
) {
    val clean = term.trim()
    // Free-text search needs at least two characters after trimming, while an exact lookup such as
    // a scanned code may be one character; a blank term never queries either way.
    if (!exact && clean.length < 2) {
        sugerencias.value = emptyList()
        loadingSearch.value = false
        return
    }
    if (clean.isBlank()) {
        sugerencias.value = emptyList()
        loadingSearch.value = false
        return
    }

    // Each call claims a new generation before awaiting the network, so a response is applied only
    // if no later call bumped the counter meanwhile.
    val generation = searchGeneration.value + 1
    searchGeneration.value = generation
    loadingSearch.value = true
    error.value = null

    val result = repository.getJson(
        path = "/productos/buscar",
        query = mapOf("q" to clean, "view" to "full", "exact" to if (exact) "1" else "0"),
    )

    // A newer search started while this one was running; its result wins.
    if (generation != searchGeneration.value) return
    when (result) {
        is FenixCallResult.Success -> {
            val encontrados = parseProductosBusqueda(result)
            val sugeridos = sugerenciasPendientes(encontrados, pendientes.value)
            if (exact && autoSelectExact) {
                val exacto = encontrados.firstOrNull { coincideExacto(it, clean) }
                    ?.let { producto -> sugeridos.firstOrNull { it.pendiente.productoId == producto.id } }
                if (exacto != null) {
                    selected.value = exacto
                    query.value = exacto.pendiente.producto
                    sugerencias.value = emptyList()
                    // Clears the quantity so a value typed for the previous product is not
                    // submitted for this one.
                    cantidad.value = ""
                    success.value = null
                    error.value = null
                } else {
                    // Distinguishes a code that exists but is already counted or outside the cycle
                    // from one that matches nothing, so the message tells the user which.
                    val existePeroNoPendiente = encontrados.any { coincideExacto(it, clean) }
                    sugerencias.value = sugeridos.take(8)
                    error.value = when {
                        existePeroNoPendiente -> "El producto existe, pero no está pendiente de conteo en este ciclo."
                        sugeridos.isEmpty() -> "No se encontró un producto pendiente con ese código."
                        else -> "No hubo coincidencia exacta. Revisa las sugerencias."
                    }
                }
            } else {
                sugerencias.value = sugeridos.take(8)
            }
        }
        is FenixCallResult.Failure -> {
            error.value = result.message
            sugerencias.value = emptyList()
        }
    }
    // Only the newest search clears the spinner; an older one reaching here after a newer call
    // started must leave it on, or the indicator would hide while that call is still pending.
    if (generation == searchGeneration.value) {
        loadingSearch.value = false
    }
}
