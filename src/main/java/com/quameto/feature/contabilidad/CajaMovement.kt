/*
 * Holds one movement record as plain values: monto is a Double, and every id field except id
 * itself is nullable.
 */
package com.quameto.feature.contabilidad

data class CajaMovement(
    val id: Long,
    val cajaId: Long?,
    val fecha: String,
    val tipo: String,
    val fuente: String,
    val estado: String,
    val concepto: String,
    val referencia: String,
    val codigo: String,
    val monto: Double,
    val cuentaDebeId: Long?,
    val cuentaHaberId: Long?,
    val terceroId: Long?,
    val empleadoId: Long?,
    val sucursalId: Long?,
    val observacion: String
)
