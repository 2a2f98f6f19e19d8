/*
 * Holds one pending line: the product's Int id, its name and the stockSistema count.
 */
package com.quameto.feature.inventario.conteo

data class ConteoPendiente(
    val productoId: Int,
    val producto: String,
    val stockSistema: Int
)
