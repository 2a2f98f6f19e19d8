/*
 * Holds five totals, each defaulting to 0.0.
 */
package com.quameto.feature.contabilidad

data class FinancialSnapshot(
    val assets: Double = 0.0,
    val liabilities: Double = 0.0,
    val equity: Double = 0.0,
    val income: Double = 0.0,
    val expenses: Double = 0.0
) {
    /**
     * Recomputed on each read: income 500.0 and expenses 320.0 give 180.0.
     */
    val result: Double get() = income - expenses
}
