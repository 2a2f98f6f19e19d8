/*
 * Lists four inventory sections, each with a label; Analitica's label adds an accent.
 */
package com.quameto.feature.inventario

enum class InventorySection(val label: String) { Productos("Productos"), Compras("Compras"), Analitica("Analítica"), Conteo("Conteo") }
