/*
 * Drives CutterScreen under Robolectric against a backend stub and a plotter stub. It covers
 * catalog search and filters, the offline fallback, creating, measuring and deactivating models,
 * the sheet size, and connecting to the plotter and cutting. Each test logs in through a
 * FenixRepository and sets the screen content. It then acts through visible UI text and checks
 * either what the screen shows or data read back through the same repository. The plotter stub is
 * installed and Bluetooth permission granted before every test, and the backend stub is closed
 * after it.
 */
package com.quameto.feature.cutter

import android.Manifest
import android.app.Application
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import androidx.test.core.app.ApplicationProvider
import com.quameto.core.network.FenixCallResult
import com.quameto.core.network.FenixRepository
import com.quameto.core.plotter.geometry.PltGenerator
import com.quameto.core.plotter.profile.PlotterCalibration
import com.quameto.stubs.FenixBackendStub
import com.quameto.stubs.Ls201Stub
import com.quameto.testing.node
import com.quameto.testing.see
import com.quameto.testing.tap
import com.quameto.testing.type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class CutterScreenTest {
    @get:Rule
    val compose = createComposeRule(Dispatchers.Main)
    /**
     * JUnit 4 builds a new test instance for each test method, so every test gets its own
     * FenixBackendStub, which stop closes afterwards.
     */
    private val backend = FenixBackendStub()
    private val application = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Runs before each test: installs the plotter stub and grants BLUETOOTH_CONNECT on the
     * Robolectric application, so the screen's connect path does not stop at a missing runtime
     * permission.
     */
    @Before
    fun plotter() {
        Ls201Stub.install()
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    }

    @After
    fun stop() = backend.close()

    /**
     * Logs in before composing, so the screen's first load already runs with a session. The
     * repository is returned for tests that later read stored data.
     */
    private fun open(baseUrl: String = backend.baseUrl): FenixRepository {
        val repository = FenixRepository(baseUrl).also { runBlocking { it.login("admin", "fenix123") } }
        compose.setContent { CutterScreen(repository) }
        return repository
    }

    /**
     * Reads the cutter catalog directly from the backend and returns the item whose
     * dispositivo_modelo_id equals device. The cast, the !! and first all throw instead of
     * returning null when the call fails, the body is not an object or nothing matches, and any of
     * these fails the test.
     */
    private fun geometryOf(repository: FenixRepository, device: Long) = runBlocking {
        val items = (repository.getJson("/api/cutter/modelos") as FenixCallResult.Success).response.jsonObject!!.getJSONArray("items")
        (0 until items.length()).map { items.getJSONObject(it) }.first { it.getLong("dispositivo_modelo_id") == device }
    }

    @Test
    fun syncsSearchesAndFiltersTheCatalog() {
        open()
        // This summary line is the first evidence that the catalog has loaded from the backend.
        compose.see("2 con medidas · 1 con geometria · 1 pendientes de medidas.")
        compose.type("Buscar modelo", "iphone")
        compose.see("Apple iPhone 12")
        // The substring match means any label containing the other model's name counts, and there
        // must be none.
        compose.onAllNodes(hasText("Samsung Galaxy A15", substring = true)).assertCountEquals(0)
        // Clearing the search first leaves only the pending filter deciding what is listed.
        compose.type("Buscar modelo", "")
        compose.tap("Pendientes")
        compose.see("XIAOMI REDMI Note 12")
        compose.onAllNodes(hasText("Apple iPhone 12", substring = true)).assertCountEquals(0)
    }

    @Test
    fun offlineTheCachedCopyIsShown() {
        val repository = mutableStateOf(FenixRepository(backend.baseUrl).also { runBlocking { it.login("admin", "fenix123") } })
        // key restarts CutterScreen from scratch whenever the repository state changes. The screen
        // then loads again with the new repository instead of keeping its earlier state.
        compose.setContent { key(repository.value) { CutterScreen(repository.value) } }
        compose.see("Apple iPhone 12")
        // The swapped repository points at a base URL that cannot be reached. The reload must
        // fail, report being offline and still list the model kept from the first load.
        repository.value = FenixRepository("http://127.0.0.1:1/")
        compose.see("Sin conexión · copia guardada.")
        compose.see("Apple iPhone 12")
    }

    @Test
    fun createsAModelWithItsMeasurements() {
        open()
        compose.see("con medidas")
        compose.tap("Nuevo modelo")
        compose.type("Marca", "Motorola")
        compose.type("Modelo comercial", "Moto G84")
        // The width uses a comma and the height a dot as decimal separator. The successful save
        // shows that both forms are accepted.
        compose.type("Ancho (mm)", "74,95")
        compose.type("Alto (mm)", "160.2")
        compose.type("Radio (mm)", "7")
        compose.tap("Guardar modelo")
        compose.see("Medidas Cutter guardadas en FENIX 360.")
        compose.tap("OK")
        compose.see("Motorola Moto G84")
    }

    @Test
    @Config(qualifiers = "w360dp-h1600dp")
    fun measuresAPendingModelWithAnInternalCutout() {
        val repository = open()
        compose.see("con medidas")
        compose.tap("Pendientes")
        compose.tap("XIAOMI REDMI Note 12")
        compose.type("Ancho (mm)", "76")
        compose.type("Alto (mm)", "165")
        compose.type("Radio (mm)", "8")
        compose.tap("Recortes internos")
        compose.tap("+ Círculo")
        // The drag starts at half the canvas width and at 15/165 of its height, the ratio of 15 mm
        // to the 165 mm height typed above. It then moves 40 px right and down, and the assertions
        // below expect the stored centre beyond 38 mm (half of 76) and 15 mm.
        compose.node(hasTestTag("geometria")).performTouchInput { swipe(Offset(centerX, height * 15f / 165f), Offset(centerX + 40f, height * 15f / 165f + 40f)) }
        compose.tap("Usar estas marcas")
        compose.see("1 recorte(s) interno(s)")
        compose.tap("Guardar medidas")
        compose.see("Medidas Cutter guardadas en FENIX 360.")
        // Reads device 3's saved geometry from the backend, so the check covers what was stored,
        // not only what was drawn.
        val cutout = geometryOf(repository, 3).getJSONObject("geometria").getJSONArray("cutouts").getJSONObject(0)
        assertEquals("circle", cutout.getString("shape"))
        assertTrue(cutout.getDouble("x_mm") > 38.0 && cutout.getDouble("y_mm") > 15.0)
    }

    @Test
    fun deactivatesTheMeasurementsOfAModel() {
        val repository = open()
        compose.see("con medidas")
        compose.tap("Apple iPhone 12")
        compose.tap("Editar modelo")
        compose.tap("Desactivar medidas")
        compose.tap("Confirmar")
        compose.see("Medidas Cutter desactivadas. El dispositivo maestro FENIX se conserva.")
        // Deactivating only clears the measurements flag: device 2's medidas_actualizadas must now
        // be false.
        assertEquals(false, geometryOf(repository, 2).getBoolean("medidas_actualizadas"))
    }

    @Test
    fun setsTheSheetAndPreviewsTheModel() {
        open()
        compose.tap("Samsung Galaxy A15")
        // A stored model shows its sizes with two decimals and its count of saved cutouts.
        compose.see("Modelo 77.20 × 160.10 mm  •  Posición automática  •  1 recorte(s) guardado(s)")
        compose.type("Ancho lámina (mm)", "200")
        // waitForIdle lets the typed width reach local storage before a new CutterLocalStore reads
        // it. The 0.0 delta demands exactly 200.0.
        compose.waitForIdle()
        assertEquals(200.0, CutterLocalStore(application).loadSheetSize().widthMm, 0.0)
    }

    @Test
    fun validateModelNamesTheFirstProblem() {
        // Each copy breaks one field of an otherwise valid model. validateModel returns the
        // message for that problem, or null when there is none.
        val model = CutterModelData("Samsung", "A15", 77.2, 160.1, 8.5)
        assertEquals("Ingresa la marca.", validateModel(model.copy(brand = " ")))
        assertEquals("Ingresa el modelo.", validateModel(model.copy(name = "")))
        assertEquals("El ancho y el alto deben ser mayores a 0.", validateModel(model.copy(heightMm = 0.0)))
        // 40 mm is more than half of the 77.2 mm width (38.6), while the base model's 8.5 passes.
        assertEquals("El radio no cabe en la pieza.", validateModel(model.copy(radiusMm = 40.0)))
        assertEquals(null, validateModel(model))
    }

    @Test
    fun connectsReadsDiagnosticsCutsAndDisconnects() {
        open()
        compose.tap("Samsung Galaxy A15")
        compose.tap("Conectar")
        compose.see("LS201 conectado")
        compose.tap("Leer configuración")
        compose.see("Versión: LS201-2.31")
        compose.see("Fuerza izq.: 120")
        compose.node(hasText("Diagnóstico"))
        compose.tap("CORTAR")
        compose.see("Corte enviado: Samsung Galaxy A15")
        // The plotter must have received exactly one job, equal to what PltGenerator builds from
        // 77.2 × 160.1 mm, radius 8.5 and the validated calibration. single throws on zero or
        // several jobs.
        assertEquals(PltGenerator.roundedRectangle(77.2, 160.1, 8.5, PlotterCalibration.validatedLensunLs201()), Ls201Stub.jobs.single())
        compose.tap("OK")
        compose.tap("Desconectar")
        compose.see("LS201 desconectado")
    }

    @Test
    fun aSwitchedOffPlotterRefusesAndConnectsAgainOnceOn() {
        open()
        compose.tap("Samsung Galaxy A15")
        // With the stub switched off, connecting fails with an error dialog and the status stays
        // disconnected until the stub is on again.
        Ls201Stub.switch(false)
        compose.tap("Conectar")
        compose.see("No se pudo conectar con el LS201.")
        compose.tap("OK")
        compose.see("LS201 desconectado")
        Ls201Stub.switch(true)
        compose.tap("Conectar")
        compose.see("LS201 conectado")
        compose.tap("Desconectar")
        compose.see("LS201 desconectado")
        // Connecting again after a disconnect still cuts, and this test records exactly one job.
        compose.tap("Conectar")
        compose.tap("CORTAR")
        compose.see("Corte enviado: Samsung Galaxy A15")
        assertEquals(1, Ls201Stub.jobs.size)
    }
}
