/* Backend stand-in: the shared client registry (search and creation). */
package com.quameto.stubs

import org.json.JSONArray
import org.json.JSONObject

internal fun FenixBackendStub.clientesEndpoints() {
    val clientes = seed.getJSONArray("clientes").objects().toMutableList()

    route("GET", "/api/clientes/buscar") { request ->
        val term = request.param("q", "term", "query", "busqueda").lowercase()
        val found = clientes.filter { term in it.getString("identificacion").lowercase() || term in it.getString("nombre").lowercase() }
        okReply { put("clientes", JSONArray(found)) }
    }

    route("POST", "/api/clientes/crear") { request ->
        val body = request.json
        val identificacion = body.optString("identificacion").trim()
        val nombre = body.optString("nombre_razon_social").trim()
        when {
            identificacion.isBlank() || nombre.isBlank() -> errorReply(400, "Identificación y nombre son obligatorios.")
            clientes.any { it.getString("identificacion") == identificacion } -> errorReply(409, "Ya existe un cliente con la identificación $identificacion.")
            else -> {
                val cliente = JSONObject().put("id", identificacion).put("identificacion", identificacion).put("nombre", nombre)
                listOf("telefono", "correo", "direccion", "tipo_identificacion", "tipo_contribuyente", "obligado_contabilidad", "estado")
                    .forEach { cliente.put(it, body.optString(it)) }
                clientes += cliente
                okReply("Cliente creado.") { put("cliente", cliente) }
            }
        }
    }
}
