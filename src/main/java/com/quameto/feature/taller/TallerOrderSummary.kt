/*
 * Holds one order's fields as an immutable value: a Long id, a Double total, and every other field
 * as a String.
 */
package com.quameto.feature.taller

data class TallerOrderSummary(
    val id: Long,
    val numeroOrden: String,
    val idServicio: String,
    val cliente: String,
    val cedula: String,
    val telefono: String,
    val equipo: String,
    val marca: String,
    val modelo: String,
    val serie: String,
    val estadoServicio: String,
    val tecnico: String,
    val fechaIngreso: String,
    val total: Double,
)
