/*
 * Runs FenixRepository against a local backend stub. It covers password and Google ID-token login,
 * restoring a session through a shared cookie jar, logout, CSRF-checked form posts, each JSON
 * verb, a refused connection and binary download. Calls return FenixCallResult or
 * FenixBinaryResult. The helpers cast to Success or Failure, so a result of the other kind fails
 * the test with a cast exception. The stub is closed after every test.
 */
package com.quameto.core.network

import com.quameto.stubs.FenixBackendStub
import com.quameto.stubs.GoogleIdTokens
import com.quameto.stubs.jsonReply
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FenixRepositoryTest {
    private val backend = FenixBackendStub()
    /**
     * The jar is handed to every repository built in a test, so one repository's login cookies
     * serve the next.
     */
    private val jar = FenixCookieJar()
    private val repository = FenixRepository(backend.baseUrl, jar)

    @After
    fun stop() = backend.close()

    /**
     * Reads the nested user object from a Success body; the cast or the non-null assertion fails
     * the test when the result is a Failure or the body is not a JSON object.
     */
    private fun FenixCallResult.user(): JSONObject = (this as FenixCallResult.Success).response.jsonObject!!.getJSONObject("user")

    private fun FenixCallResult.failure() = this as FenixCallResult.Failure

    @Test
    fun loginKeepsTheSessionUntilLogout() = runBlocking {
        assertEquals("admin", repository.login("admin@fenix.test", "fenix123").user().getString("username"))

        // Another repository on the same cookie jar restores the session.
        val restored = FenixRepository(backend.baseUrl, jar)
        assertEquals("Matriz Centro", restored.sessionContext().user().getString("sucursal_nombre"))
        assertTrue(restored.health() is FenixCallResult.Success)

        assertTrue(restored.logout() is FenixCallResult.Success)
        assertEquals("Sesión no autenticada.", restored.sessionContext().failure().message)
        // After logout, me still succeeds and its body carries an authenticated field, while
        // sessionContext fails with the not-authenticated message.
        assertTrue((restored.me() as FenixCallResult.Success).response.jsonObject!!.has("authenticated"))
    }

    @Test
    fun loginRefusesBlankFieldsAndWrongPassword() = runBlocking {
        // A whitespace-only username counts as blank and yields the input prompt message.
        assertEquals("Ingrese usuario y contraseña.", repository.login(" ", "x").failure().message)
        val wrong = repository.login("admin", "nope").failure()
        assertEquals("Usuario o contraseña incorrectos.", wrong.message)
        // A wrong password keeps the server's HTTP status on the Failure along with its message.
        assertEquals(401, wrong.status)
    }

    @Test
    fun googleLoginAcceptsOnlyIssuedTokens() = runBlocking {
        assertEquals("carlos", repository.loginWithGoogleIdToken(GoogleIdTokens.issue("carlos@fenix.test")).user().getString("username"))
        // Only tokens produced by the GoogleIdTokens stub are accepted; any other string gets 401.
        assertEquals(401, repository.loginWithGoogleIdToken("forged-token").failure().status)
    }

    @Test
    fun formPostNeedsTheCsrfTokenOfThePage() = runBlocking {
        repository.login("admin", "fenix123")
        // The token is scraped from the page for the same path; the non-null assertion fails the
        // test if the page has none.
        val token = repository.csrfTokenFromPage("/perfil")!!

        // A token that differs from the page's is refused with 403.
        assertEquals(403, repository.postForm("/perfil", mapOf("csrf_token" to "otro", "nombre" to "X")).failure().status)
        assertTrue(repository.postForm("/perfil", mapOf("csrf_token" to token, "nombre" to "Ana Torres")) is FenixCallResult.Success)
        // sessionContext now reports the submitted name, so the accepted post changed the user on
        // the server.
        assertEquals("Ana Torres", repository.sessionContext().user().getString("nombre"))
    }

    @Test
    fun everyVerbGivesOkOrTheServerMessage() = runBlocking {
        // Before login, a protected JSON route fails with 401.
        assertEquals(401, repository.getJson("/api/clientes/buscar").failure().status)
        repository.login("admin", "fenix123")

        val found = repository.getJson("/api/clientes/buscar", mapOf("q" to "andrade")) as FenixCallResult.Success
        assertEquals(2, found.response.jsonObject!!.getJSONArray("clientes").length())
        // The path without a leading slash still reaches /api/nada, as the message shows.
        assertEquals("Ruta no encontrada: PUT /api/nada", repository.putJson("api/nada").failure().message)
        assertEquals("Ruta no encontrada: PATCH /api/nada", repository.patchJson("/api/nada").failure().message)
        assertEquals("Ruta no encontrada: DELETE /api/nada", repository.deleteJson("/api/nada").failure().message)

        // A 2xx reply whose body says ok false is a failure with the server's message.
        backend.route("POST", "/api/rechazo") { jsonReply(200, JSONObject().put("ok", false).put("message", "Rechazado.")) }
        val refused = repository.postJson("/api/rechazo").failure()
        assertEquals("Rechazado." to 200, refused.message to refused.status)
    }

    @Test
    fun closedPortIsAFailureWithoutStatus() = runBlocking {
        // Nothing listens on port 1 of loopback, so no HTTP reply exists: the Failure has a null
        // status and a non-blank message. This repository uses the constructor's default jar.
        val result = FenixRepository("http://127.0.0.1:1/").getJson("/api/auth/me").failure()
        assertEquals(null, result.status)
        assertTrue(result.message.isNotBlank())
    }

    @Test
    fun downloadsAStoredDocument() = runBlocking {
        repository.login("admin", "fenix123")
        val pdf = (repository.downloadBinary("/api/documentos/politicas") as FenixBinaryResult.Success).response
        // The first five bytes are the PDF signature, and fileName comes from the download
        // response.
        assertEquals("%PDF-", String(pdf.bytes, 0, 5))
        assertEquals("politicas-garantia.pdf", pdf.fileName)
        assertEquals(404, (repository.downloadBinary("/api/documentos/otro") as FenixBinaryResult.Failure).status)
    }
}
