/*
 * Holds one inventory product as immutable values: optional text identifiers, Double amounts and
 * an inventariado flag.
 */
package com.quameto.feature.inventario

/**
 * Data class equality compares all twelve properties, not only id.
 */
internal data class InventoryProduct(
        val id: Long,
        val nombre: String,
        val sku: String?,
        val codigo: String?,
        val categoria: String?,
        val marca: String?,
        val precio: Double,
        val costo: Double,
        val stock: Double,
        val stockMinimo: Double,
        val iva: Double,
        val inventariado: Boolean
)
