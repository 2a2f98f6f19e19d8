/*
 * Runs GenericModuleScreen under Robolectric with two endpoint specs, one marked dangerous,
 * against a logged-in backend stub. One test shows a malformed JSON body reported on screen. The
 * other shows a dangerous endpoint runs only after confirmation, checking the session with
 * sessionContext before and after.
 */
package com.quameto.feature.shared

import androidx.compose.ui.test.junit4.createComposeRule
import com.quameto.core.common.EndpointSpec
import com.quameto.core.network.FenixCallResult
import com.quameto.core.network.FenixRepository
import com.quameto.stubs.FenixBackendStub
import com.quameto.testing.see
import com.quameto.testing.tap
import com.quameto.testing.type
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GenericModuleScreenTest {
    @get:Rule
    val compose = createComposeRule(Dispatchers.Main)
    private val backend = FenixBackendStub()
    private val repository = FenixRepository(backend.baseUrl)
    /**
     * Each test's filter text keeps one of these two by a word of its path.
     */
    private val endpoints = listOf(
        EndpointSpec(title = "Crear cliente", method = "POST", path = "/api/clientes/crear"),
        EndpointSpec(title = "Cerrar sesión", method = "POST", path = "/api/auth/logout", dangerous = true),
    )

    @Before
    fun open() {
        runBlocking { repository.login("admin", "fenix123") }
        compose.setContent { GenericModuleScreen("Consola", "Endpoints", endpoints, repository, {}) }
    }

    @After
    fun stop() = backend.close()

    @Test
    fun invalidJsonBodyIsReportedBeforeAnyCall() {
        compose.type("Filtrar por nombre, ruta o método", "crear")
        compose.type("Cuerpo JSON", "{malo")
        compose.tap("Ejecutar")
        compose.see("JSON inválido")
    }

    @Test
    fun dangerousEndpointRunsOnlyAfterConfirmation() {
        compose.type("Filtrar por nombre, ruta o método", "logout")
        compose.tap("Ejecutar con cuidado")
        // Cancelling the first confirmation and reopening it must leave the session valid while
        // the dialog is open. Only Ejecutar inside the dialog logs out, after which sessionContext
        // fails.
        compose.tap("Cancelar")
        compose.tap("Ejecutar con cuidado")
        compose.see("Confirmar operación")
        assertTrue(runBlocking { repository.sessionContext() } is FenixCallResult.Success)

        compose.tap("Ejecutar")
        compose.see("Sesión cerrada.")
        assertTrue(runBlocking { repository.sessionContext() } is FenixCallResult.Failure)
    }
}
