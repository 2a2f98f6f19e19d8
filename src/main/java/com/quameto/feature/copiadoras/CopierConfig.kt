/*
 * Describes one copier's enabled job types and per-page tariffs.
 */
package com.quameto.feature.copiadoras

/**
 * CopierLiveState counts channels whose flag is false as zero delta and multiplies the rest by the
 * matching tariff to estimate the sale.
 */
data class CopierConfig(
    val id: Int,
    val nombre: String,
    val modelo: String,
    val serie: String?,
    val sucursalId: Long? = null,
    val tieneCopiaBn: Boolean,
    val tieneImpresionBn: Boolean,
    val tieneCopiaColor: Boolean,
    val tieneImpresionColor: Boolean,
    val tarifaCopiaBn: Double,
    val tarifaImpresionBn: Double,
    val tarifaCopiaColor: Double,
    val tarifaImpresionColor: Double,
)
