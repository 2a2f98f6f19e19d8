/*
 * Holds an ok flag, false by default, with nullable empresaId, sucursalId, userId and role.
 */
package com.quameto.core.common

data class FenixContext(
    val ok: Boolean = false,
    val empresaId: Long? = null,
    val sucursalId: Long? = null,
    val userId: Long? = null,
    val role: String? = null
)
