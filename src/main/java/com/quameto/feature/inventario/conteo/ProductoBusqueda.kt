package com.quameto.feature.inventario.conteo

/**
 * Private to this file; search result whose sku, codigo and codigoBarras may each be null.
 */
private data class ProductoBusqueda(
    val id: Int,
    val nombre: String,
    val sku: String?,
    val codigo: String?,
    val codigoBarras: String?
)
