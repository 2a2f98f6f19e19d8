/*
 * Lists three purchase tabs, each paired with the label text it shows.
 */
package com.quameto.feature.inventario.compras

internal enum class PurchaseTab(val label: String) {
    Nueva("Nueva compra"),
    Historial("Historial"),
    Resumen("Resumen")
}
