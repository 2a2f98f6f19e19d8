/*
 * Holds one catalog entry as an immutable value with text, price, stock and availability fields.
 */
package com.quameto.feature.taller

/**
 * Nothing here ties agotado or inventariado to stock; whoever builds the item sets each one on its
 * own.
 */
data class TallerCatalogItem(
    val id: String,
    val codigo: String,
    val nombre: String,
    val descripcion: String,
    val tipoItem: String,
    val precioFinal: Double,
    val costo: Double,
    val iva: Double,
    val sku: String,
    val codigoBarras: String,
    val unidadMedida: String,
    val foto: String,
    val marca: String,
    val categoria: String,
    val subcategoria: String,
    val stock: Double,
    val stockMinimo: Double,
    val inventariado: Boolean,
    val agotado: Boolean,
)
