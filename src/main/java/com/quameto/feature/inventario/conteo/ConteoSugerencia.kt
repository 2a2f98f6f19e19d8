package com.quameto.feature.inventario.conteo

/**
 * Read by the conteo screen and its helpers; wraps a pending line with its three optional codes,
 * any of which may be null.
 */
internal data class ConteoSugerencia(
    val pendiente: ConteoPendiente,
    val sku: String?,
    val codigo: String?,
    val codigoBarras: String?
)
