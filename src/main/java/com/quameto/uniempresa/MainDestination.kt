/*
 * Immutable value pairing a route string with its label and glyph.
 */
package com.quameto.uniempresa

internal data class MainDestination(
    val route: String,
    val label: String,
    val glyph: String,
)
