package com.quameto.feature.inventario.conteo

import androidx.compose.runtime.MutableState
import com.quameto.core.network.FenixCallResult
import com.quameto.core.network.FenixRepository
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal suspend fun registrarConteo(
    repository: FenixRepository,
    ciclo: MutableState<ConteoCiclo?>,
    selected: MutableState<ConteoSugerencia?>,
    cantidad: MutableState<String>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
    success: MutableState<String?>,
    pendientes: MutableState<List<ConteoPendiente>>,
    query: MutableState<String>,
    sugerencias: MutableState<List<ConteoSugerencia>>,
    searchGeneration: MutableState<Int>
) {
    val currentCiclo = ciclo.value ?: return
    val sugerencia = selected.value
    // Without a selected suggestion that carries a pendiente, nothing is posted and no error is
    // shown.
    val pendiente = sugerencia?.pendiente ?: return
    val cantidadFisica = cantidad.value.toIntOrNull()
    // Zero is a valid physical count; blank, non-numeric or negative input stops before saving is
    // set, so no request is sent.
    if (cantidadFisica == null || cantidadFisica < 0) {
        error.value = "Ingresa una cantidad física válida."
        return
    }

    saving.value = true
    error.value = null
    success.value = null

    val body = JSONObject()
        .put("producto_id", pendiente.productoId)
        .put("stock_contado", cantidadFisica)
        .put("observaciones", "")

    when (val result = repository.postJson("/api/inventario/control/ciclos/${currentCiclo.id}/conteos", body)) {
        is FenixCallResult.Success -> {
            success.value = result.response.message ?: "Conteo registrado."
            // Only the counted product is dropped locally, so the list shrinks without another
            // request.
            pendientes.value = pendientes.value.filterNot { it.productoId == pendiente.productoId }
            limpiarSeleccion(selected, cantidad, query, sugerencias, error, searchGeneration)
        }
        is FenixCallResult.Failure -> {
            error.value = result.message
            // On a 409 the pending list is reloaded before the selection is cleared
            if (result.status == 409) {
                // The pending list is reloaded from the server here, because after a 409 the local
                // list cannot be trusted to match the cycle.
                cargarPendientes(repository, error, pendientes, currentCiclo.id)
                limpiarSeleccion(selected, cantidad, query, sugerencias, error, searchGeneration)
            }
        }
    }

    // This is reached on both success and failure, so the saving flag always clears once the post
    // finishes.
    saving.value = false
}

private fun escanearCodigoBarras(
    barcodeScanner: GmsBarcodeScanner,
    scanning: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    success: MutableState<String?>,
    scope: CoroutineScope,
    query: MutableState<String>,
    selected: MutableState<ConteoSugerencia?>,
    sugerencias: MutableState<List<ConteoSugerencia>>,
    repository: FenixRepository,
    loadingSearch: MutableState<Boolean>,
    searchGeneration: MutableState<Int>,
    pendientes: MutableState<List<ConteoPendiente>>,
    cantidad: MutableState<String>
) {
    // Scanning is blocked while a scan or a save is running, so only one scan runs at a time and
    // none starts during a save.
    if (scanning.value || saving.value) return

    scanning.value = true
    error.value = null
    success.value = null
    barcodeScanner.startScan()
        .addOnSuccessListener { barcode ->
            scanning.value = false
            val code = barcode.rawValue?.trim().orEmpty()
            if (code.isBlank()) {
                error.value = "El código escaneado está vacío."
                return@addOnSuccessListener
            }
            query.value = code
            selected.value = null
            sugerencias.value = emptyList()
            // The lookup runs in a coroutine because buscarSugerencias suspends and the success
            // listener does not.
            scope.launch {
                buscarSugerencias(repository, code, sugerencias, loadingSearch, searchGeneration, error)
                // Prefer a suggestion whose texto or detalle matches the scanned code ignoring
                // case; otherwise accept the result only when exactly one suggestion came back,
                // since singleOrNull gives null for zero or several.
                val exacta = sugerencias.value.firstOrNull {
                    it.texto.equals(code, ignoreCase = true) || it.detalle.equals(code, ignoreCase = true)
                } ?: sugerencias.value.singleOrNull()
                if (exacta != null) {
                    agregarSugerencia(
                        exacta,
                        selected,
                        cantidad,
                        query,
                        sugerencias,
                        error,
                        searchGeneration,
                        pendientes,
                        success
                    )
                } else {
                    val mensaje = "No se encontró un producto pendiente para el código $code."
                    error.value = mensaje
                }
            }
        }
        .addOnCanceledListener { scanning.value = false }
        .addOnFailureListener {
            scanning.value = false
            error.value = it.message ?: "No se pudo abrir el lector de código de barras."
        }
}
