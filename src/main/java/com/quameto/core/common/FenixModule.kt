/*
 * Plain value pairing a route with its title, subtitle and emoji text.
 */
package com.quameto.core.common

data class FenixModule(
    val route: String,
    val title: String,
    val subtitle: String,
    val emoji: String
)
