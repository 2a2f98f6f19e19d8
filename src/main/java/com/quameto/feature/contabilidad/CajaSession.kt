/*
 * Carries session fields, all defaulted, so CajaSession() builds an empty session.
 */
package com.quameto.feature.contabilidad

data class CajaSession(
    val role: String = "",
    val isAdmin: Boolean = false,
    val userBranchId: Long? = null,
    val branchName: String = ""
)
