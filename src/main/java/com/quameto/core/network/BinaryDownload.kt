/*
 * Downloads a document as a suspendable callable. A relative path is resolved through the
 * repository and fetched with its shared OkHttp client, and the whole body comes back with its
 * status, content type and a file name taken from Content-Disposition. Non-2xx responses, a
 * missing body and thrown exceptions become FenixBinaryResult.Failure, while coroutine
 * cancellation is rethrown.
 */
package com.quameto.core.network

import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request

internal class BinaryDownload(
    private val pathOrUrl: String,
    private val repository: FenixRepository
) : suspend (CoroutineScope) -> FenixBinaryResult {
    override suspend fun invoke(scope: CoroutineScope): FenixBinaryResult {
        return try {
            // Only absolute http/https strings pass through unchanged; anything else, such as
            // "/docs/1.pdf", goes to repository.absoluteUrl.
            val url = if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) {
                pathOrUrl
            } else {
                repository.absoluteUrl(pathOrUrl)
            }
            val request = Request.Builder()
                .url(url)
                .get()
                .header("Accept", "application/pdf, application/octet-stream, */*")
                .header("X-Requested-With", "FenixAndroid")
                .header("X-Fenix-Client", "android-uniempresa")
                .build()
            // execute() blocks the calling thread, and use closes the response on every path,
            // including the early return below.
            repository.okHttpClient.newCall(request).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) {
                    return FenixBinaryResult.Failure(
                        message = "No se pudo descargar el documento (HTTP ${response.code}).",
                        status = response.code
                    )
                }

                // File name from Content-Disposition, plain or RFC 5987 (UTF-8'') form
                val disposition = response.header("Content-Disposition").orEmpty()
                // For attachment; filename="a b.pdf" group 1 is a b.pdf. find takes the first
                // match, so when a header names plain filename before filename*, the plain one is
                // used.
                val filenameRegex = Regex(
                    """filename\*?=(?:UTF-8''|")?([^;"]+)""",
                    RegexOption.IGNORE_CASE
                )
                val match = filenameRegex.find(disposition)
                // The RFC 5987 form is percent-encoded UTF-8, so it is decoded; the plain form is kept.
                val filename = match
                    ?.groupValues
                    ?.getOrNull(1)
                    ?.trim()
                    ?.let { if (match.value.startsWith("filename*", ignoreCase = true)) Uri.decode(it) else it }

                FenixBinaryResult.Success(
                    response = FenixBinaryResponse(
                        response.code,
                        body.bytes(),
                        response.header("Content-Type"),
                        filename
                    )
                )
            }
        } catch (cancellation: CancellationException) {
            // Rethrown so that cancelling the coroutine is not reported as a download Failure.
            throw cancellation
        } catch (throwable: Exception) {
            // Failures from thrown exceptions carry no HTTP status.
            FenixBinaryResult.Failure(
                message = throwable.message ?: "No se pudo descargar el documento."
            )
        }
    }
}
