package com.quameto.feature.inventario.conteo

/**
 * Private to this file; wraps a pending line with its three optional codes, any of which may be
 * null.
 */
private data class ConteoSugerencia(
    val pendiente: ConteoPendiente,
    val sku: String?,
    val codigo: String?,
    val codigoBarras: String?
)
