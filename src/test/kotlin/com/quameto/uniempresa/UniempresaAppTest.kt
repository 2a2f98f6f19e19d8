/*
 * Launches the whole app through AppHost against a fresh backend stub and checks login and session
 * handling from the user's side. The cases are a wrong password, login by email, a session
 * restored on relaunch, logout, Google sign-in with a chosen account, and a web page opened with
 * the session cookie. Each test starts the activity itself, so the compose rule sets no content.
 */
package com.quameto.uniempresa

import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.quameto.stubs.AppHost
import com.quameto.stubs.FenixBackendStub
import com.quameto.stubs.GoogleSignInStub
import com.quameto.testing.see
import com.quameto.testing.tap
import com.quameto.testing.type
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UniempresaAppTest {
    @get:Rule
    val compose = createEmptyComposeRule(Dispatchers.Main)
    private val backend = FenixBackendStub()

    @After
    fun stop() {
        // GoogleSignInStub.account is held on the type, not on this test instance, so it is reset
        // before the next test chooses an account.
        GoogleSignInStub.account = null
        backend.close()
    }

    /**
     * Returns the launched scenario, so a test can close it with use or reach the activity through
     * onActivity.
     */
    private fun login(user: String, password: String) = AppHost.launch(backend).also {
        compose.type("Usuario o correo", user)
        compose.type("Contraseña", password)
        compose.tap("Ingresar")
    }

    @Test
    fun wrongPasswordShowsTheServerMessage() {
        login("admin", "otra")
        compose.see("Usuario o contraseña incorrectos.")
    }

    @Test
    fun loginShowsHomeWithInitialsAndBranch() {
        // The identifier here is an email address instead of the user name; AL and Suc. 1 are what
        // home shows for this user.
        login("admin@fenix.test", "fenix123")
        compose.see("AL")
        compose.see("Suc. 1 • Matriz Centro")
        compose.see("Clientes")
    }

    @Test
    fun relaunchRestoresTheSession() {
        // use closes the first launch once home shows, so the second launch must find the session
        // without the login form.
        login("admin", "fenix123").use { compose.see("Suc. 1 • Matriz Centro") }
        AppHost.launch(backend)
        compose.see("Suc. 1 • Matriz Centro")
    }

    @Test
    fun logoutReturnsToLogin() {
        login("admin", "fenix123")
        compose.tap("Perfil")
        compose.see("Acceso administrador")
        compose.tap("Cerrar sesión")
        compose.see("Ingrese con su cuenta de FENIX 360.")
    }

    @Test
    fun googleSignInUsesTheChosenAccount() {
        GoogleSignInStub.account = "carlos@fenix.test"
        AppHost.launch(backend)
        compose.tap("Continuar con Google")
        // CP and Suc. 2 come from the account chosen above, not from the admin user.
        compose.see("CP")
        compose.see("Suc. 2 • Sucursal Norte")
    }

    @Test
    fun webPageOpensTheAbsoluteUrlWithTheSessionCookie() {
        val scenario = login("admin", "fenix123")
        compose.tap("👥 Clientes")
        compose.type("Cliente", "0912345678")
        compose.tap("Buscar cliente")
        compose.tap("Seleccionar")
        compose.tap("Ver ficha completa en web")
        compose.waitForIdle()

        // The page is expected at the backend's absolute address, not at a relative path.
        val url = backend.baseUrl + "postpv/"
        scenario.onActivity { activity ->
            fun find(view: View): WebView? = view as? WebView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
            assertEquals(url, shadowOf(find(activity.window.decorView)!!).lastLoadedUrl)
        }
        // The cookie store must hold the session cookie for that address, so the page opens
        // already signed in.
        assertTrue(CookieManager.getInstance().getCookie(url).contains("${FenixBackendStub.SESSION_COOKIE}="))
        // Back from the page finds the selected client still shown.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.see("Identificación canónica: 0912345678")
    }
}
