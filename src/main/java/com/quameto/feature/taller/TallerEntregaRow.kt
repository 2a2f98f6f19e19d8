/*
 * Module-internal immutable row pairing one order's money figures with a list of diagnosis
 * strings.
 */
package com.quameto.feature.taller

internal data class TallerEntregaRow(
    val fecha: String,
    val numeroOrden: String,
    val nombreCliente: String,
    val producto: String,
    val cantidad: Double,
    val precioUnitario: Double,
    val ivaPercent: Double,
    val totalConIva: Double,
    val ganancia: Double,
    val diagnostico: List<String>
)
