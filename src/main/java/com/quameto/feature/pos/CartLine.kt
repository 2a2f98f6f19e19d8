/*
 * Pairs one PosProduct with an Int qty; equality compares both values, as in any data class.
 */
package com.quameto.feature.pos

data class CartLine(val product: PosProduct, val qty: Int)
