/*
 * Pairs a purchase account id with its label, compared by value.
 */
package com.quameto.feature.inventario.compras

internal data class PurchaseAccount(val id: Long, val label: String)
