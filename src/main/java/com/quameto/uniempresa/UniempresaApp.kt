/*
 * Root of the app. It builds the backend repository from a stored or default base URL, tries to
 * restore a session, and then shows a loading indicator, a login form or the signed-in shell. The
 * shell is driven by the signed-in profile, the bottom-bar destination, the open module and an
 * optional web path, and child screens change these only through callbacks. Password and Google
 * sign-in both end in sessionProfileOf, which turns the reply into the SessionProfile used
 * everywhere else. A module that asks for a web page gets a full-screen WebView laid over the
 * shell and fed with the repository's session cookies.
 */
package com.quameto.uniempresa

import android.app.Activity
import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.quameto.core.common.FenixContext
import com.quameto.core.common.FenixModule
import com.quameto.core.common.FenixUser
import com.quameto.core.designsystem.ErrorText
import com.quameto.core.designsystem.FenixCard
import com.quameto.core.designsystem.FenixLoading
import com.quameto.core.designsystem.FenixTextField
import com.quameto.core.designsystem.LoadingButton
import com.quameto.core.designsystem.StatusHeader
import com.quameto.core.designsystem.fenixBlue
import com.quameto.core.network.FenixCallResult
import com.quameto.core.network.FenixCookieJar
import com.quameto.core.network.FenixRepository
import com.quameto.feature.clientes.ClientesScreen
import com.quameto.feature.contabilidad.CajaSession
import com.quameto.feature.contabilidad.ContabilidadScreen
import com.quameto.feature.copiadoras.CopiadorasScreen
import com.quameto.feature.cutter.CutterScreen
import com.quameto.feature.inventario.InventarioScreen
import com.quameto.feature.pos.PosScreen
import com.quameto.feature.taller.TallerScreen
import kotlinx.coroutines.launch
import org.json.JSONObject

/** SharedPreferences file and key of the backend's base URL; DEFAULT_BASE_URL when unset. */
const val SETTINGS_PREFS = "uniempresa_settings"
const val SETTING_BASE_URL = "base_url"

/**
 * Each route must match a branch in ModuleScreen, which draws nothing for an unknown route. Routes
 * must also be unique, because ModuleList uses them as item keys.
 */
private val modules = listOf(
    FenixModule("clientes", "Clientes", "Buscar, crear y consultar clientes.", "👥"),
    FenixModule("taller", "Taller", "Órdenes de servicio técnico.", "🛠️"),
    FenixModule("pos", "POS", "Ventas con lector de códigos.", "🛒"),
    FenixModule("inventario", "Inventario", "Productos, compras, analítica y conteo.", "📦"),
    FenixModule("copiadoras", "Copiadoras", "Contadores SNMP y cierre diario.", "🖨️"),
    FenixModule("cutter", "Cutter", "Corte de láminas en el LS201.", "✂️"),
    FenixModule("contabilidad", "Contabilidad", "Resumen, caja chica, cuentas y estados.", "📒"),
)

/**
 * UniempresaApp special-cases only perfil; any other route shows the module list or the open
 * module.
 */
private val destinations = listOf(
    MainDestination("inicio", "Inicio", "🏠"),
    MainDestination("perfil", "Perfil", "👤"),
)

@Composable
fun UniempresaApp() {
    val context = LocalContext.current
    // Remembered with no keys, so a base URL saved while the app is composed takes effect only
    // when this composable is composed anew.
    val repository = remember {
        val baseUrl = context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE)
            .getString(SETTING_BASE_URL, null) ?: BuildConfig.DEFAULT_BASE_URL
        FenixRepository(baseUrl, FenixCookieJar(context), BuildConfig.DEBUG)
    }
    val scope = rememberCoroutineScope()
    // Starts true so the login form does not flash on screen before the stored session has been
    // checked.
    var restoring by remember { mutableStateOf(true) }
    var profile by remember { mutableStateOf<SessionProfile?>(null) }
    var destination by remember { mutableStateOf("inicio") }
    var module by remember { mutableStateOf<FenixModule?>(null) }
    var webPath by remember { mutableStateOf<String?>(null) }

    // A session persisted in the cookie jar is restored before the login screen is offered.
    LaunchedEffect(repository) {
        // A failed or empty reply gives null, which leads to the login screen once restoring is
        // cleared.
        profile = sessionProfileOf(repository.sessionContext())
        restoring = false
    }

    MaterialTheme {
        val current = profile
        // Order matters: while restoring, neither the login form nor the shell is drawn, even if
        // profile is already set.
        when {
            restoring -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { FenixLoading("Verificando sesión...") }
            current == null -> LoginScreen(repository) { profile = it }
            // The app stays composed under the web page, so going back finds the screen that opened it as it was.
            else -> Box {
                // While a web page lies over the shell, the shell's semantics are cleared so
                // accessibility services reach only the page.
                Scaffold(
                    modifier = if (webPath != null) Modifier.clearAndSetSemantics {} else Modifier,
                    topBar = { SessionTopBar(current) },
                    bottomBar = {
                        NavigationBar {
                            // Choosing any tab also closes the open module, so returning to Inicio
                            // shows the list.
                            destinations.forEach { item ->
                                NavigationBarItem(
                                    selected = destination == item.route,
                                    onClick = { destination = item.route; module = null },
                                    icon = { Text(item.glyph) },
                                    label = { Text(item.label) },
                                )
                            }
                        }
                    },
                ) { padding ->
                    Box(Modifier.padding(padding)) {
                        val open = module
                        when {
                            destination == "perfil" -> ProfilePanel(current) {
                                // State is cleared only after logout returns. Destination and
                                // module are reset so the next sign-in starts at the module list.
                                scope.launch {
                                    repository.logout()
                                    profile = null
                                    module = null
                                    destination = "inicio"
                                }
                            }
                            open != null -> {
                                // Back closes the module. When a web page is open, the overlay's
                                // handler is composed later and takes back presses first.
                                BackHandler { module = null }
                                ModuleScreen(open, repository, current) { webPath = it }
                            }
                            else -> ModuleList { module = it }
                        }
                    }
                }
                // Drawn after the Scaffold inside the same Box, so the page covers it; clearing
                // webPath removes the WebView and reveals the screen beneath exactly as it was.
                webPath?.let { path ->
                    BackHandler { webPath = null }
                    FenixWebPage(repository, path)
                }
            }
        }
    }
}

/** Reads the /api/auth/me reply as FenixUser and FenixContext, then the profile shown; null without a session. */
private fun sessionProfileOf(result: FenixCallResult): SessionProfile? {
    // A Failure, or a Success without a JSON object, means there is no session.
    val me = (result as? FenixCallResult.Success)?.response?.jsonObject ?: return null
    // The user fields may sit under user or at the top level, while authenticated is always read
    // from the top level.
    val json = me.optJSONObject("user") ?: me
    // Ids that are zero, negative or missing become null, so {"empresa_id": 0} gives a profile
    // with no company.
    fun JSONObject.long(name: String) = optLong(name, 0L).takeIf { it > 0L }
    val user = FenixUser(json.long("id"), json.optString("username"), json.optString("email"), json.optString("role"), json.long("empresa_id"), json.long("sucursal_id"))
    val session = FenixContext(me.optBoolean("authenticated"), user.empresaId, user.sucursalId, user.id, user.role)
    // Text fields missing from the reply become empty strings, and a blank nombre falls back to
    // Usuario FENIX.
    return SessionProfile(
        userId = session.userId,
        displayName = json.optString("nombre").ifBlank { "Usuario FENIX" },
        username = user.username.orEmpty(),
        email = user.email.orEmpty(),
        role = session.role.orEmpty(),
        empresaId = session.empresaId,
        sucursalId = session.sucursalId,
        sucursalName = json.optString("sucursal_nombre"),
        isAdmin = json.optBoolean("is_admin"),
    )
}

@Composable
private fun LoginScreen(repository: FenixRepository, onLoggedIn: (SessionProfile) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var identifier by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Shared by both sign-in paths. A Failure shows its message, and a Success hands the parsed
    // profile up. A Success that parses to null only ends loading, with no message.
    fun finish(result: FenixCallResult) {
        when (result) {
            is FenixCallResult.Failure -> error = result.message
            is FenixCallResult.Success -> sessionProfileOf(result)?.let(onLoggedIn)
        }
        loading = false
    }

    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)) {
        StatusHeader("Uniempresa", "Ingrese con su cuenta de FENIX 360.")
        FenixTextField(identifier, { identifier = it }, "Usuario o correo")
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Contraseña") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
        // The previous error is cleared before each attempt, so only the latest failure is shown.
        LoadingButton("Ingresar", loading, Modifier.fillMaxWidth()) {
            loading = true
            error = null
            scope.launch { finish(repository.login(identifier, password)) }
        }
        // Disabled while loading, so a second Google prompt cannot start from here during an
        // attempt.
        OutlinedButton(
            enabled = !loading,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                loading = true
                error = null
                scope.launch {
                    // Errors from Credential Manager, including a dismissed account picker, and
                    // the credential-type check below are caught here and shown as the error text.
                    val token = runCatching { googleIdToken(context) }
                    // loading must be reset here, because finish, which normally resets it, is not
                    // reached on this path.
                    token.onFailure { error = it.message ?: "No se pudo iniciar sesión con Google."; loading = false }
                    token.onSuccess { finish(repository.loginWithGoogleIdToken(it)) }
                }
            },
        ) { Text("Continuar con Google") }
        ErrorText(error)
    }
}

/** An ID token for the Google account the user picks in Credential Manager. */
private suspend fun googleIdToken(context: Context): String {
    // Turning off the filter by authorized accounts lists every Google account on the device. The
    // server client ID makes the token's audience the backend's web client.
    val option = GetGoogleIdOption.Builder()
        .setFilterByAuthorizedAccounts(false)
        .setServerClientId(BuildConfig.GOOGLE_WEB_CLIENT_ID)
        .build()
    val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
    // Credential Manager shows its picker from an Activity context; a non-Activity context is
    // passed on as it is.
    val credential = CredentialManager.create(context).getCredential(context as? Activity ?: context, request).credential
    // Any other credential type throws IllegalStateException with this message, which the Google
    // button's runCatching turns into the error text.
    check(credential is CustomCredential && credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
        "La credencial recibida no es de Google."
    }
    // Only the ID token string leaves this function; the backend receives it through
    // loginWithGoogleIdToken.
    return GoogleIdTokenCredential.createFrom(credential.data).idToken
}

@Composable
private fun SessionTopBar(profile: SessionProfile) {
    Row(
        Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 40 dp circle in the brand blue that holds the profile's initials.
        Box(Modifier.size(40.dp).background(fenixBlue, CircleShape), contentAlignment = Alignment.Center) {
            Text(profile.initials, color = Color.White, fontWeight = FontWeight.Bold)
        }
        Column {
            Text("FENIX 360", fontWeight = FontWeight.Bold, color = fenixBlue)
            Text(profile.topBarContextLabel, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun ModuleList(onOpen: (FenixModule) -> Unit) {
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { StatusHeader("Módulos", "Elija un módulo para trabajar.") }
        // Keyed by route, so each card keeps its identity across recompositions.
        items(modules, key = { it.route }) { item ->
            FenixCard(title = "${item.emoji} ${item.title}", subtitle = item.subtitle, modifier = Modifier.clickable { onOpen(item) }) {}
        }
    }
}

@Composable
private fun ModuleScreen(module: FenixModule, repository: FenixRepository, profile: SessionProfile, onOpenWeb: (String) -> Unit) {
    // Only some modules receive onOpenWeb: POS and Cutter cannot open a web page. Copiadoras and
    // Contabilidad also get branch or role data from the profile.
    when (module.route) {
        "clientes" -> ClientesScreen(repository, onOpenWeb)
        "taller" -> TallerScreen(repository, onOpenWeb)
        "pos" -> PosScreen(repository)
        "inventario" -> InventarioScreen(repository, onOpenWeb)
        "copiadoras" -> CopiadorasScreen(repository, profile.sucursalId, profile.sucursalName)
        "cutter" -> CutterScreen(repository)
        "contabilidad" -> ContabilidadScreen(repository, onOpenWeb, session = CajaSession(profile.role, profile.isAdmin, profile.sucursalId, profile.sucursalName))
    }
}

@Composable
private fun ProfilePanel(profile: SessionProfile, onLogout: () -> Unit) {
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            // The labels come from SessionProfile and are shown in this fixed order; the logout
            // callback clears the session in UniempresaApp.
            FenixCard(title = "Hola, ${profile.firstName}", subtitle = profile.roleLabel) {
                listOf(
                    profile.branchLabel, profile.accountLabel, profile.usernameLabel,
                    profile.userIdLabel, profile.companyLabel, profile.permissionsLabel,
                ).forEach { Text(it) }
                TextButton(onClick = onLogout) { Text("Cerrar sesión") }
            }
        }
    }
}

/** The backend's web page for path, sharing the app's session through the WebView's cookies. */
@Composable
private fun FenixWebPage(repository: FenixRepository, path: String) {
    // The same resolved URL is used both to store the cookies and to load the page, so the session
    // cookies apply to the page that loads.
    val url = repository.absoluteUrl(path)
    // Opaque, as it lies over the app.
    AndroidView(modifier = Modifier.fillMaxSize().background(Color.White), factory = { context ->
        val cookies = CookieManager.getInstance()
        repository.webViewCookieHeader().split("; ").filter { it.isNotBlank() }.forEach { cookies.setCookie(url, it) }
        cookies.flush()
        WebView(context).apply {
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to a browser.
            webViewClient = WebViewClient()
            settings.javaScriptEnabled = true
            // The page loads only after the cookies are set and flushed, so the first request
            // already carries the app's session.
            loadUrl(url)
        }
    })
}
