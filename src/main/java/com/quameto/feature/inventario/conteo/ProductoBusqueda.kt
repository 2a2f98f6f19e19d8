package com.quameto.feature.inventario.conteo

/**
 * Read by the conteo screen's helpers; search result whose sku, codigo and codigoBarras may each
 * be null.
 */
internal data class ProductoBusqueda(
    val id: Int,
    val nombre: String,
    val sku: String?,
    val codigo: String?,
    val codigoBarras: String?
)
