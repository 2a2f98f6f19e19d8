/*
 * Fixed set of sections, each carrying a full label and a one-character short label.
 */
package com.quameto.feature.contabilidad

internal enum class AccountingSection(val label: String, val shortLabel: String) {
    Resumen("Resumen", "R"),
    /**
     * This short label is a symbol, unlike the others' initial letters.
     */
    CajaChica("Caja chica", "$"),
    Diario("Diario", "D"),
    Cuentas("Cuentas", "C"),
    Estados("Estados", "E"),
    Bancos("Bancos", "B"),
    Avanzado("Avanzado", "A")
}
