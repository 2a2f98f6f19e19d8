package com.quameto.feature.taller

/**
 * Each title is the user-facing Spanish text for its screen, kept apart from the constant name.
 */
internal enum class TallerRoute(val title: String) {
    Menu("Menú"),
    CrearOrden("Crear orden"),
    AdministrarOrdenes("Administrar"),
    Entregadas("Entregadas"),
    Dashboard("Dashboard"),
}
