/*
 * Drives ClientesScreen through the shared Compose helpers against a backend stub, after logging
 * in as admin before each test. The screen's second argument is a callback that receives paths to
 * open in the web app, which the test records. One test covers search, the client sheet and its
 * sections. The other covers the create form's validation order and its duplicate check.
 */
package com.quameto.feature.clientes

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import com.quameto.core.network.FenixRepository
import com.quameto.stubs.FenixBackendStub
import com.quameto.testing.node
import com.quameto.testing.see
import com.quameto.testing.tap
import com.quameto.testing.type
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClientesScreenTest {
    @get:Rule
    val compose = createComposeRule(Dispatchers.Main)
    private val backend = FenixBackendStub()
    private val repository = FenixRepository(backend.baseUrl)
    /**
     * Collects every path the screen passes to its open callback.
     */
    private val opened = mutableListOf<String>()

    @Before
    fun open() {
        runBlocking { repository.login("admin", "fenix123") }
        compose.setContent { ClientesScreen(repository, { opened += it }) }
    }

    @After
    fun stop() = backend.close()

    @Test
    fun findsAClientAndShowsItsSheetAndSections() {
        compose.type("Cliente", "andrade")
        compose.tap("Buscar cliente")
        compose.see("María Fernanda Andrade")
        // The search returns more than one match, so combining text with a click action selects
        // the clickable result row rather than another node with the same text.
        compose.node(hasText("Juan Andrade") and hasClickAction()).performClick()

        compose.see("Identificación canónica: 0912345678")
        compose.tap("Historial")
        // The Historial section shows the purchases endpoint built from the client's canonical
        // identification.
        compose.see("/api/android/clientes/0912345678/compras")
        compose.tap("Acciones")
        compose.tap("Abrir acciones en web")
        // runOnIdle waits until Compose is idle before reading the list, so the callback has
        // already run.
        compose.runOnIdle { assertEquals(listOf("/postpv/"), opened) }
    }

    private fun fillForm(telefono: String) {
        compose.type("Cédula/RUC", "0923456789")
        compose.type("Nombre", "Pedro Salas")
        compose.type("Teléfono", telefono)
        compose.type("Correo", "pedro@correo.ec")
    }

    @Test
    fun createsAClientAfterValidationAndRefusesADuplicate() {
        compose.tap("Crear cliente")
        compose.tap("Guardar cliente")
        // With every field empty, the identification check reports first.
        compose.see("Ingrese la cédula/RUC del cliente.")

        fillForm("123")
        compose.tap("Guardar cliente")
        // A three-digit phone fails the rule of 9 or 10 digits.
        compose.see("El teléfono debe tener 9 o 10 dígitos.")

        compose.type("Teléfono", "0991112233")
        compose.tap("Guardar cliente")
        compose.see("Cliente creado y seleccionado.")
        compose.see("Identificación canónica: 0923456789")

        compose.tap("Crear cliente")
        fillForm("0991112233")
        compose.tap("Guardar cliente")
        // The same identification submitted again is refused by the duplicate check, and the
        // message names it.
        compose.see("Ya existe un cliente con la identificación 0923456789.")
    }
}
