/*
 * Immutable account data with a display label computed from name, id and code.
 */
package com.quameto.feature.contabilidad

internal data class CajaAccount(
    val id: Long,
    val code: String,
    val name: String,
    val group: String,
    val subgroup: String
) {
    /**
     * Recomputed on each read, e.g. id 7 with a blank name and code "110" gives "Cuenta #7 — 110".
     */
    val label: String get() = buildString {
        append(name.ifBlank { "Cuenta #$id" })
        if (code.isNotBlank()) append(" — $code")
    }
}
