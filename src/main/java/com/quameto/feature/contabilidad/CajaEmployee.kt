/*
 * Immutable id-and-name pair, compared by value as a data class.
 */
package com.quameto.feature.contabilidad

internal data class CajaEmployee(
    val id: Long,
    val name: String
)
