/*
 * Result of a catalog change: a success flag plus a message.
 */
package com.quameto.feature.cutter

data class CutterCatalogMutation(val ok: Boolean, val message: String)
