/*
 * Lists the three purchase steps in order, each with a number and label.
 */
package com.quameto.feature.inventario.compras

internal enum class PurchaseStep(val number: Int, val label: String) {
    Cabecera(1, "Cabecera"),
    Productos(2, "Productos"),
    Pago(3, "Pago")
}
