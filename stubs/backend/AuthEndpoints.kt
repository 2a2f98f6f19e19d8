/* Backend stand-in: login, session, logout, Google sign-in, the profile form (CSRF) and documents. */
package com.quameto.stubs

import java.util.UUID
import org.json.JSONObject

private val csrfTokens = java.util.concurrent.ConcurrentHashMap<String, String>()

private fun userJson(user: JSONObject) = JSONObject()
    .put("id", user.getLong("id"))
    .put("username", user.getString("username"))
    .put("email", user.getString("email"))
    .put("nombre", user.getString("nombre"))
    .put("role", user.getString("role"))
    .put("empresa_id", user.getLong("empresa_id"))
    .put("sucursal_id", user.getLong("sucursal_id"))
    .put("sucursal_nombre", user.getString("sucursal_nombre"))
    .put("is_admin", user.getBoolean("is_admin"))

private fun FenixBackendStub.startSession(user: JSONObject, remember: Boolean): StubReply {
    val id = UUID.randomUUID().toString()
    sessions[id] = user
    val cookie = "${FenixBackendStub.SESSION_COOKIE}=$id; Path=/; HttpOnly" + if (remember) "; Max-Age=2592000" else ""
    return jsonReply(200, JSONObject().put("ok", true).put("message", "Sesión iniciada.").put("user", userJson(user)), mapOf("Set-Cookie" to cookie))
}

internal fun FenixBackendStub.authEndpoints() {
    route("POST", "/auth/login", public = true) { request ->
        val identifier = request.json.optString("email").ifBlank { request.json.optString("username") }.trim()
        val user = users.firstOrNull { it.getString("email").equals(identifier, true) || it.getString("username").equals(identifier, true) }
        if (user == null || user.getString("password") != request.json.optString("password")) {
            errorReply(401, "Usuario o contraseña incorrectos.")
        } else {
            startSession(user, request.json.optBoolean("remember"))
        }
    }

    route("POST", "/api/auth/google", public = true) { request ->
        val email = GoogleIdTokens.emailFor(request.json.optString("id_token"))
        val user = users.firstOrNull { email != null && it.getString("email").equals(email, true) }
        if (user == null) errorReply(401, "Token de Google no válido o cuenta no registrada.") else startSession(user, request.json.optBoolean("remember"))
    }

    route("GET", "/api/auth/me", public = true) { request ->
        val user = request.user
        if (user == null) {
            okReply("Sesión no autenticada.") { put("authenticated", false) }
        } else {
            okReply { put("authenticated", true).put("user", userJson(user)) }
        }
    }

    route("POST", "/api/auth/logout", public = true) { request ->
        request.sessionId?.let { sessions.remove(it); csrfTokens.remove(it) }
        jsonReply(200, JSONObject().put("ok", true).put("message", "Sesión cerrada."), mapOf("Set-Cookie" to "${FenixBackendStub.SESSION_COOKIE}=; Path=/; Max-Age=0"))
    }

    // The web profile page: its form carries a per-session CSRF token and changes the user's name.
    route("GET", "/perfil") { request ->
        val token = csrfTokens.getOrPut(request.sessionId!!) { UUID.randomUUID().toString() }
        val html = """<html><body><form method="post" action="/perfil">
            |<input type="hidden" name="csrf_token" value="$token">
            |<input name="nombre" value="${request.user!!.getString("nombre")}"></form></body></html>""".trimMargin()
        StubReply(200, html.toByteArray(), "text/html; charset=utf-8")
    }

    route("POST", "/perfil") { request ->
        val expected = csrfTokens[request.sessionId!!]
        val nombre = request.form["nombre"].orEmpty().trim()
        when {
            expected == null || request.form["csrf_token"] != expected -> errorReply(403, "Token CSRF no válido.")
            nombre.isBlank() -> errorReply(400, "Ingrese el nombre.")
            else -> {
                request.user!!.put("nombre", nombre)
                okReply("Perfil actualizado.")
            }
        }
    }

    route("GET", "/api/documentos/{id}") { request ->
        val (fileName, lines) = documents[request.pathParams.getValue("id")] ?: return@route errorReply(404, "Documento no encontrado.")
        StubReply(200, pdf(lines), "application/pdf", mapOf("Content-Disposition" to "attachment; filename=\"$fileName\""))
    }
}
