@file:JvmName("CutterLocalStoreKt")

package com.quameto.feature.cutter

import java.util.Locale

/**
 * Locale.US forces a dot decimal separator with two places, e.g. 12.5 becomes "12.50".
 */
fun formatMm(value: Double): String = String.format(Locale.US, "%.2f", value)

/**
 * Accepts comma decimals, so " 12,5 " gives 12.5; invalid text throws NumberFormatException.
 */
fun parseMm(value: String): Double =
    value.trim().replace(',', '.').toDouble()
