/*
 * Pairs a purchase branch id with its nombre, compared by value.
 */
package com.quameto.feature.inventario.compras

internal data class PurchaseBranch(val id: Long, val nombre: String)
