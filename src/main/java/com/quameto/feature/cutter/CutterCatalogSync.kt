/*
 * Bundles a list of cutter models with online, manage and optional-message flags.
 */
package com.quameto.feature.cutter

internal data class CutterCatalogSync(
    val models: List<CutterModelData>,
    val online: Boolean,
    val canManage: Boolean,
    val message: String? = null,
)
