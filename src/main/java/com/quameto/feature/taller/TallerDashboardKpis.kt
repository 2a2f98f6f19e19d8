package com.quameto.feature.taller

/**
 * Every field defaults to zero, so TallerDashboardKpis() stands for an empty dashboard.
 */
internal data class TallerDashboardKpis(
    val totalOrdenes: Int = 0,
    val pendientes: Int = 0,
    val diagnostico: Int = 0,
    val reparadas: Int = 0,
    val noReparadas: Int = 0,
    val entregadas: Int = 0,
    val garantias: Int = 0,
    val anuladas: Int = 0,
    val ingresos: Double = 0.0,
    val ganancia: Double = 0.0,
    val ticketPromedio: Double = 0.0,
)
