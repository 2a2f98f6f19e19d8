/*
 * Immutable per-order row carrying total, cost, profit and margin values, compared field by field.
 */
package com.quameto.feature.taller

internal data class TallerGananciaRow(
    val fecha: String,
    val orden: String,
    val cliente: String,
    val producto: String,
    val cantidad: Double,
    val total: Double,
    val costo: Double,
    val ganancia: Double,
    val margen: Double
)
