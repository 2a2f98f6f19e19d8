package com.quameto.core.common

/**
 * Describes one API call; path may hold a {placeholder} segment, with method defaulting to GET and
 * params, body and notes optional.
 */
data class EndpointSpec(
    val title: String,
    val method: String = "GET",
    val path: String,
    val queryParamName: String? = null,
    val defaultParams: Map<String, String> = emptyMap(),
    val bodyTemplate: String? = null,

    /** Nombre del segmento en la ruta (si la ruta tiene {placeholder}). */
    val pathParamLabel: String? = null,

    /** Placeholder para el segmento en la ruta. */
    val pathParamPlaceholder: String = "",

    /** Permite editar manualmente la ruta completa con {placeholder}. */
    val editablePath: Boolean = false,

    /** Ruta de respaldo. */
    val webFallbackPath: String? = null,

    val notes: String? = null,
    val dangerous: Boolean = false
)
