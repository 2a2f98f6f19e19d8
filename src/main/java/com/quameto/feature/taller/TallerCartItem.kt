package com.quameto.feature.taller

/**
 * One line of an order's cart. precioFinal is the unit price with IVA; the figures after
 * inventariado are worked out by recalculateCartItem.
 */
data class TallerCartItem(
    val id: String,
    val codigo: String,
    val nombre: String,
    val descripcion: String,
    val tipoItem: String,
    val cantidad: Int,
    val precioFinal: Double,
    val costo: Double,
    val iva: Double,
    val sku: String = "",
    val codigoBarras: String = "",
    val unidadMedida: String,
    val stock: Double = 0.0,
    val inventariado: Boolean,
    val precioBaseUnitario: Double = 0.0,
    val ivaMontoUnitario: Double = 0.0,
    val utilidadUnitaria: Double = 0.0,
    val subtotal: Double = 0.0,
    val ivaTotal: Double = 0.0,
    val total: Double = 0.0,
    val costoTotal: Double = 0.0,
    val utilidadTotal: Double = 0.0,
)

/**
 * Totals for a whole cart. The five money fields carry the same names as the per-line totals in
 * TallerCartItem, while items and unidades are kept as whole-number counts.
 */
data class TallerCartTotals(
    val subtotal: Double,
    val ivaTotal: Double,
    val total: Double,
    val costoTotal: Double,
    val utilidadTotal: Double,
    val items: Int,
    val unidades: Int,
)
