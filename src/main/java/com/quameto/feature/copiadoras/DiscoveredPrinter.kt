package com.quameto.feature.copiadoras

/**
 * Una impresora/multifunción detectada en la red. [manufacturer] y [name] identifican el equipo,
 * [model] y [serial] pueden faltar. [description] es la descripción original reportada por el equipo.
 */
data class DiscoveredPrinter(
    val ip: String,
    val description: String,
    val name: String,
    val manufacturer: String,
    val model: String?,
    val serial: String?,
)
