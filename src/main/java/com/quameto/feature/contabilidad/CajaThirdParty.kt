/*
 * Holds a third party's id, name and type as plain values.
 */
package com.quameto.feature.contabilidad

data class CajaThirdParty(
    val id: Long,
    val name: String,
    val type: String
)
