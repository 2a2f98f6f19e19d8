/*
 * Holds a product's Long id, nombre, Double precio and inventariado flag; stock, codigo and sku
 * may be null.
 */
package com.quameto.feature.pos

data class PosProduct(
    val id: Long,
    val nombre: String,
    val precio: Double,
    val stock: Double?,
    val codigo: String?,
    val sku: String?,
    val inventariado: Boolean
)
