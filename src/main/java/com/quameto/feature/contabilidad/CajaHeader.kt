/*
 * Immutable header state defaulting to no id, status "SIN_CAJA" and unadjusted.
 */
package com.quameto.feature.contabilidad

internal data class CajaHeader(
    val cajaId: Long? = null,
    val estado: String = "SIN_CAJA",
    val apertura: String = "",
    val cierre: String = "",
    val ajustada: Boolean = false
)
