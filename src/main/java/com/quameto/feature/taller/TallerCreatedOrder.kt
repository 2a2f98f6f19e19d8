/*
 * Holds the result of creating an order; pdfUrl is the only nullable field, so it may be absent.
 */
package com.quameto.feature.taller

data class TallerCreatedOrder(
    val numeroOrden: String,
    val idOrden: Long,
    val pdfUrl: String?,
    val clienteNombre: String,
    val clienteCorreo: String,
    val clienteTelefono: String,
    val equipo: String,
    val total: Double,
)
