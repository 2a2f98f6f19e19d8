package com.quameto.uniempresa

/**
 * Pairs a route string with the label and glyph shown for it.
 */
private data class MainDestination(
    val route: String,
    val label: String,
    val glyph: String,
)
