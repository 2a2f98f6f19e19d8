/*
 * Holds one device record and joins its text fields into a single label.
 */
package com.quameto.feature.taller

data class TallerDeviceModel(
    val id: Int,
    val marca: String,
    val modeloComercial: String,
    val modeloTecnico: String,
    val foto: String
) {
    /**
     * Trimmed blanks and repeats drop out, so "A", " B ", "B" gives "A · B".
     */
    val displayLabel: String
        get() = listOf(marca, modeloComercial, modeloTecnico)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" · ")
}
