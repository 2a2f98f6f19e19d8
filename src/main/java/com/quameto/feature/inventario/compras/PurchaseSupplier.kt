/*
 * Describes a supplier by id and name, with contact and phone optional and null by default.
 */
package com.quameto.feature.inventario.compras

internal data class PurchaseSupplier(
    val id: Long,
    val nombre: String,
    val contacto: String? = null,
    val telefono: String? = null
)
