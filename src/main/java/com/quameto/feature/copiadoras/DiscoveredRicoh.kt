package com.quameto.feature.copiadoras

/**
 * Una impresora Ricoh detectada en la red. [name] es el nombre del dispositivo, [description] la
 * descripción reportada por el equipo, [serial] el número de serie (puede faltar).
 */
data class DiscoveredRicoh(val ip: String, val description: String, val name: String, val serial: String?)
