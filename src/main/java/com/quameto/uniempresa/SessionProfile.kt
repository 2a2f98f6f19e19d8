/*
 * Holds the signed-in user's session fields and derives display text from them through computed
 * getters that recompute on each access. Every field has a default, and each label falls back to a
 * fixed Spanish placeholder when its source is blank or null, so callers can show any label
 * without checking fields first.
 */
package com.quameto.uniempresa

import java.util.Locale

internal data class SessionProfile(
    val userId: Long? = null,
    val displayName: String = "Usuario FENIX",
    val username: String = "",
    val email: String = "",
    val role: String = "",
    val empresaId: Long? = null,
    val sucursalId: Long? = null,
    val sucursalName: String = "",
    val isAdmin: Boolean = false
) {
    val initials: String
        get() {
            // Uses the first usable source: displayName unless blank or still the default, then
            // username, then the part of email before "@", and "U" last.
            val preferred = displayName.takeIf { it.isNotBlank() && it != "Usuario FENIX" }
                ?: username.takeIf { it.isNotBlank() }
                ?: email.substringBefore("@").takeIf { it.isNotBlank() }
                ?: "U"

            // Splits on runs of whitespace. For example, "ana maria lopez" gives "AL" from the
            // first and last words, and a single word "jdoe" gives "JD".
            val parts = preferred.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
            return when {
                parts.size >= 2 -> "${parts.first().first()}${parts.last().first()}".uppercase(Locale.ROOT)
                parts.isNotEmpty() -> parts.first().take(2).uppercase(Locale.ROOT)
                else -> "U"
            }
        }

    /**
     * With the default displayName this yields "Usuario", because only the text before the first
     * space is kept.
     */
    val firstName: String
        get() = displayName.trim().substringBefore(" ").ifBlank { "Usuario" }

    /**
     * Matching ignores case and surrounding spaces. Unknown roles are capitalized, so " SUPERVISOR
     * " becomes "Supervisor".
     */
    val roleLabel: String
        get() = when (role.trim().uppercase(Locale.ROOT)) {
            "ADMIN", "ADMINISTRADOR" -> "Administrador"
            "CONTADOR", "CONTADORA" -> "Contabilidad"
            "EMPLEADO", "EMPLEADA" -> "Empleado"
            "VENDEDOR", "VENDEDORA" -> "Vendedor"
            "TECNICO", "TÉCNICO", "TECNICA", "TÉCNICA" -> "Servicio técnico"
            "" -> "Perfil activo"
            else -> role.trim().lowercase(Locale.ROOT).replaceFirstChar { char ->
                char.uppercase(Locale.ROOT)
            }
        }

    val branchLabel: String
        get() = when {
            // Branch id 3 with name "Centro" gives "Centro • Sucursal #3". The top bar label puts
            // the id first instead.
            sucursalName.isNotBlank() && sucursalId != null -> "$sucursalName • Sucursal #$sucursalId"
            sucursalName.isNotBlank() -> sucursalName
            sucursalId != null -> "Sucursal #$sucursalId"
            else -> "Sucursal no informada"
        }

    val accountLabel: String
        get() = when {
            // Email takes priority over username when both are set.
            email.isNotBlank() -> email
            username.isNotBlank() -> username
            else -> "Sesión FENIX 360"
        }

    val usernameLabel: String
        get() = if (username.isNotBlank()) "@$username" else "Usuario no informado"

    val userIdLabel: String
        get() = if (userId != null) "Usuario #$userId" else "ID de usuario no informado"

    val companyLabel: String
        get() = if (empresaId != null) "Empresa #$empresaId" else "Empresa no informada"

    val permissionsLabel: String
        get() = if (isAdmin) "Acceso administrador" else "Acceso según rol"

    val topBarContextLabel: String
        get() = when {
            sucursalId != null && sucursalName.isNotBlank() -> "Suc. $sucursalId • $sucursalName"
            sucursalId != null -> "Sucursal $sucursalId"
            sucursalName.isNotBlank() -> sucursalName
            else -> "Sucursal no informada"
        }
}
