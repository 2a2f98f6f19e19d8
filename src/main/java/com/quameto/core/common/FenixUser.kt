/*
 * Value whose id, username, email, role, empresaId and sucursalId all default to null.
 */
package com.quameto.core.common

data class FenixUser(
    val id: Long? = null,
    val username: String? = null,
    val email: String? = null,
    val role: String? = null,
    val empresaId: Long? = null,
    val sucursalId: Long? = null
)
