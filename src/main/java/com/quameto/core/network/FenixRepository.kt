/*
 * Wraps an HTTP backend in coroutine methods that each return a FenixCallResult. One OkHttp client
 * with the shared cookie jar backs a Retrofit FenixApi that uses a scalars converter, so bodies
 * are sent and received as raw text, and toApiResponse then parses that text into JSON where it
 * can. Every JSON and form call goes through safeCall, which turns non-2xx replies and exceptions
 * into Failure values. The login methods post credentials, so any cookies the server sets go into
 * the jar, and then call sessionContext to confirm the session; logout and clearCookies empty the
 * jar.
 */
package com.quameto.core.network

import com.quameto.core.common.ensureLeadingSlash
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

class FenixRepository(
    baseUrl: String,
    private val cookieJar: FenixCookieJar = FenixCookieJar(),
    debugHttp: Boolean = false
) {
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()
    val normalizedBaseUrl: String = baseUrl.trim().let { if (it.endsWith('/')) it else "$it/" }

    /**
     * The cookie jar is attached here, so every call made through api sends and stores the same
     * cookies; connect waits up to 20 s, and reads and writes up to 45 s.
     */
    internal val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(45, TimeUnit.SECONDS)
        .apply {
            // Request logging at BASIC level is added only when debugHttp is set.
            if (debugHttp) {
                addInterceptor(
                    HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }
                )
            }
        }
        .build()

    private val api: FenixApi = Retrofit.Builder()
        .baseUrl(normalizedBaseUrl)
        .client(okHttpClient)
        .addConverterFactory(ScalarsConverterFactory.create())
        .build()
        .create(FenixApi::class.java)

    /**
     * A blank token fails before any network call. After the post succeeds, the result is replaced
     * by sessionContext, so the caller gets the session payload rather than the login reply.
     */
    suspend fun loginWithGoogleIdToken(idToken: String, remember: Boolean = true): FenixCallResult {
        val cleanToken = idToken.trim()
        if (cleanToken.isBlank()) return FenixCallResult.Failure("Google no devolvió ID Token.")

        val payload = JSONObject()
            .put("id_token", cleanToken)
            .put("remember", remember)

        val loginResult = postJson("/api/auth/google", payload)
        if (loginResult is FenixCallResult.Failure) return loginResult

        return sessionContext()
    }

    suspend fun login(identifier: String, password: String, remember: Boolean = true): FenixCallResult {
        val cleanIdentifier = identifier.trim()
        if (cleanIdentifier.isBlank() || password.isBlank()) {
            return FenixCallResult.Failure("Ingrese usuario y contraseña.")
        }

        // The one identifier is sent as both email and username, so the same payload works
        // whichever field the endpoint reads.
        val payload = JSONObject()
            .put("email", cleanIdentifier)
            .put("username", cleanIdentifier)
            .put("password", password)
            .put("remember", remember)

        val loginResult = postJson("/auth/login", payload)
        if (loginResult is FenixCallResult.Failure) return loginResult
        return sessionContext()
    }

    suspend fun logout(): FenixCallResult {
        val result = postJson("/api/auth/logout", JSONObject())
        // The jar is cleared even when the logout request fails, so the local session always ends;
        // the server's result is still returned.
        cookieJar.clear()
        return result
    }

    /**
     * A 2xx reply alone is not enough: the body must parse as a JSON object and the response must
     * report authenticated, or this returns a Failure carrying the status and raw text.
     */
    suspend fun sessionContext(): FenixCallResult {
        return when (val result = getJson("/api/auth/me")) {
            is FenixCallResult.Failure -> result
            is FenixCallResult.Success -> {
                val apiResponse = result.response
                val json = apiResponse.jsonObject
                when {
                    json == null -> FenixCallResult.Failure(
                        "Sesión no válida: el servidor no devolvió JSON.",
                        apiResponse.status,
                        apiResponse.raw
                    )
                    !apiResponse.authenticated -> FenixCallResult.Failure(
                        apiResponse.message ?: "Sesión no autenticada.",
                        apiResponse.status,
                        apiResponse.raw
                    )
                    else -> result
                }
            }
        }
    }

    /**
     * Unlike sessionContext, this returns the /api/auth/me reply without checking that it is JSON
     * or authenticated; health, below, does the checked version.
     */
    suspend fun me(): FenixCallResult = getJson("/api/auth/me")

    suspend fun health(): FenixCallResult = sessionContext()

    suspend fun getJson(path: String, queryParams: Map<String, String> = emptyMap()): FenixCallResult {
        return safeCall {
            val response = api.getRaw(
                path = path.ensureLeadingSlash(),
                params = queryParams,
                headers = defaultHeaders()
            )
            response.toApiResponse()
        }
    }

    suspend fun postJson(
        path: String,
        json: JSONObject = JSONObject(),
        extraHeaders: Map<String, String> = emptyMap()
    ): FenixCallResult {
        return safeCall {
            // Default headers declare a JSON Content-Type that matches jsonMedia; extraHeaders
            // come last in the map sum, so they can override a default key.
            val body = json.toString().toRequestBody(jsonMedia)
            val response = api.postRaw(
                path = path.ensureLeadingSlash(),
                body = body,
                headers = defaultHeaders() + extraHeaders
            )
            response.toApiResponse()
        }
    }


    /**
     * Returns null if the page call fails or its body is blank. The three patterns are tried in
     * order, and the first non-blank capture wins; for example <input name="csrf_token"
     * value="abc"> yields "abc".
     */
    suspend fun csrfTokenFromPage(path: String): String? {
        val page = getJson(path)
        if (page !is FenixCallResult.Success) return null
        val htmlText = page.response.raw
        if (htmlText.isBlank()) return null

        val patterns = listOf(
            Regex("name=[\"']csrf_token[\"'][^>]*value=[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE),
            Regex("value=[\"']([^\"']+)[\"'][^>]*name=[\"']csrf_token[\"']", RegexOption.IGNORE_CASE),
            Regex("<meta[^>]+name=[\"']csrf-token[\"'][^>]+content=[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
        )
        return patterns.firstNotNullOfOrNull { pattern ->
            pattern.find(htmlText)?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
        }
    }

    suspend fun postForm(path: String, fields: Map<String, String>): FenixCallResult {
        val body = FormBody.Builder().apply {
            fields.forEach { (name, value) -> add(name, value) }
        }.build()
        // The headers here leave out Content-Type, so the form-encoded type of the FormBody is
        // what gets sent rather than the JSON type from defaultHeaders.
        return safeCall {
            val response = api.postRaw(
                path = path.ensureLeadingSlash(),
                body = body,
                headers = mapOf(
                    "Accept" to "application/json, */*;q=0.8",
                    "X-Requested-With" to "FenixAndroid",
                    "X-Fenix-Client" to "android-uniempresa"
                )
            )
            response.toApiResponse()
        }
    }

    suspend fun putJson(path: String, json: JSONObject = JSONObject()): FenixCallResult {
        return safeCall {
            val body = json.toString().toRequestBody(jsonMedia)
            val response = api.putRaw(path.ensureLeadingSlash(), body, defaultHeaders())
            response.toApiResponse()
        }
    }

    suspend fun patchJson(path: String, json: JSONObject = JSONObject()): FenixCallResult {
        return safeCall {
            val body = json.toString().toRequestBody(jsonMedia)
            val response = api.patchRaw(path.ensureLeadingSlash(), body, defaultHeaders())
            response.toApiResponse()
        }
    }

    suspend fun deleteJson(path: String, json: JSONObject = JSONObject()): FenixCallResult {
        return safeCall {
            // DELETE also carries a JSON body, which is "{}" when no json is given.
            val body = json.toString().toRequestBody(jsonMedia)
            val response = api.deleteRaw(path.ensureLeadingSlash(), body, defaultHeaders())
            response.toApiResponse()
        }
    }

    fun absoluteUrl(path: String): String {
        return if (path.startsWith("http://") || path.startsWith("https://")) {
            path
        } else {
            normalizedBaseUrl.trimEnd('/') + path.ensureLeadingSlash()
        }
    }

    fun webViewCookieHeader(): String = cookieJar.cookieHeader()

    fun clearCookies() = cookieJar.clear()

    private fun defaultHeaders(): Map<String, String> = mapOf(
        "Accept" to "application/json, text/html;q=0.9, */*;q=0.8",
        "Content-Type" to "application/json; charset=utf-8",
        "X-Requested-With" to "FenixAndroid",
        "X-Fenix-Client" to "android-uniempresa"
    )

    /**
     * The BinaryDownload block runs on the IO dispatcher, so callers may invoke this from the main
     * thread.
     */
    suspend fun downloadBinary(pathOrUrl: String): FenixBinaryResult =
        withContext(Dispatchers.IO, BinaryDownload(pathOrUrl, this))

    /**
     * Success needs both a 2xx status and the response's ok flag. Otherwise the server message is
     * used, or a fallback such as "Servidor respondió HTTP 404". Exceptions become a Failure that
     * has only a message and no status.
     */
    private suspend fun safeCall(block: suspend () -> FenixApiResponse): FenixCallResult {
        return try {
            val response = block()
            when {
                response.status in 200..299 && response.ok -> FenixCallResult.Success(response)
                else -> FenixCallResult.Failure(
                    response.message ?: "Servidor respondió HTTP ${response.status}",
                    response.status,
                    response.raw
                )
            }
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown rather than turned into a Failure, so coroutine
            // cancellation still reaches the caller's scope.
            throw cancellation
        } catch (exception: Exception) {
            FenixCallResult.Failure(exception.message ?: "Error de red desconocido")
        }
    }

    private fun Response<ResponseBody>.toApiResponse(): FenixApiResponse {
        // Retrofit fills body() only for successful replies and errorBody() otherwise, so error
        // pages are kept as text too; string() consumes the stream, so each body is read once
        // here.
        val text = body()?.string() ?: errorBody()?.string().orEmpty()
        // Parsing is tried only when the trimmed text starts with "{" or "[", and runCatching
        // turns malformed JSON into null; "[1,2]" yields an array and a null object.
        val jsonObject = runCatching {
            if (text.trim().startsWith("{")) JSONObject(text.trim()) else null
        }.getOrNull()
        val jsonArray = runCatching {
            if (text.trim().startsWith("[")) JSONArray(text.trim()) else null
        }.getOrNull()

        return FenixApiResponse(
            code(),
            text,
            jsonObject,
            jsonArray,
            headers()["Content-Type"]
        )
    }
}
