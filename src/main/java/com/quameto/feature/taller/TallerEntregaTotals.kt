/*
 * Holds summed sales, profit and a count, each defaulting to zero.
 */
package com.quameto.feature.taller

internal data class TallerEntregaTotals(
    val totalVentas: Double = 0.0,
    val totalGanancia: Double = 0.0,
    val cantidadEntregas: Int = 0
)
