/*
 * Holds a conteo cycle's Int id, its estado text and a sucursal that may be null.
 */
package com.quameto.feature.inventario.conteo

data class ConteoCiclo(
    val id: Int,
    val sucursal: String?,
    val estado: String
)
