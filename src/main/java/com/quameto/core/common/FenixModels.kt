/*
 * Formatting helpers for US-dollar amounts, slash-prefixed paths and length-capped text.
 */
package com.quameto.core.common

import java.text.NumberFormat
import java.util.Locale

fun usd(value: Double): String =
    NumberFormat.getCurrencyInstance(Locale("en", "US")).format(value)

fun String.ensureLeadingSlash(): String =
    if (startsWith("/")) this else "/$this"

/**
 * Text over max is cut to max characters, right-trimmed, then ends with an ellipsis.
 */
fun String.safeTrim(max: Int = 280): String =
    if (length <= max) this else take(max).trimEnd() + "…"
