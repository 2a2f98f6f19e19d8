/*
 * Holds one client picked from a lookup, with empty-string defaults and fallback display text for
 * blank name or document.
 */
package com.quameto.feature.shared

data class ClientLookupSelection(
    val id: String = "",
    val cedula: String = "",
    val nombre: String = "",
    val telefono: String = "",
    val correo: String = "",
    val direccion: String = "",
    val tipoIdentificacion: String = "Cédula",
    val tipoContribuyente: String = "Persona Natural",
    val obligadoContabilidad: String = "No",
) {
    /**
     * A name of only spaces also counts as blank and shows the fallback.
     */
    val displayName: String get() = nombre.ifBlank { "Cliente sin nombre" }
    val documentLabel: String get() = cedula.ifBlank { "Sin documento" }
}
