/*
 * Groups the session's admin flag, nullable sucursalId and display name.
 */
package com.quameto.feature.inventario.compras

internal data class PurchaseSession(
    val isAdmin: Boolean,
    val sucursalId: Long?,
    val displayName: String
)
