/*
 * Lists the two movement types, each pairing an apiValue with a display label.
 */
package com.quameto.feature.contabilidad

enum class CajaMovementType(val apiValue: String, val label: String) {
    INGRESO("INGRESO", "Ingreso"),
    EGRESO("EGRESO", "Egreso")
}
