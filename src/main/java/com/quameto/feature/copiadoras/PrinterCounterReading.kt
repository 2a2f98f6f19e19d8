package com.quameto.feature.copiadoras

/**
 * Lectura de contadores de cualquier impresora/multifunción, con su [snapshot] de contadores y si la
 * lectura resultó [internallyConsistent].
 */
data class PrinterCounterReading(
    val ip: String,
    val manufacturer: String,
    val model: String,
    val description: String,
    val serial: String?,
    val snapshot: CounterSnapshot,
    val internallyConsistent: Boolean,
)
