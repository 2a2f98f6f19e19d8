/*
 * Holds the client, equipment and intake fields of a form as one immutable value; every field has
 * a default, so an empty form needs no arguments.
 */
package com.quameto.feature.taller

/**
 * fechaIngreso calls todayTallerDate() at each construction without that argument, but copy()
 * keeps the existing date.
 */
data class TallerOrdenForm(
    val cedula: String = "",
    val nombreCliente: String = "",
    val telefono: String = "",
    val correo: String = "",
    val direccion: String = "",
    val tipoIdentificacion: String = "05",
    val tipoContribuyente: String = "CONSUMIDOR FINAL",
    val obligadoContabilidad: String = "NO",

    val equipoMarca: String = "",
    val equipoModelo: String = "",
    val equipoSerie: String = "",
    val equipoColor: String = "",
    val fallaReportada: String = "",
    val observaciones: String = "",
    val accesoriosEntregados: String = "",
    val estadoEquipo: String = "",
    val tecnicoAsignado: String = "No asignado",
    val idModelo: Int = 0,

    val fechaIngreso: String = todayTallerDate(),
    val fotoEquipo: String = ""
)
