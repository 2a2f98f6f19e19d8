/*
 * Holds one account's id, code, group, name, balance and type as immutable values.
 */
package com.quameto.feature.contabilidad

internal data class AccountRow(
    val id: Long,
    val code: String,
    val group: String,
    val name: String,
    val balance: Double,
    val type: String
)
