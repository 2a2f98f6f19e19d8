/*
 * Downloads a document through the repository and checks that its bytes begin with the PDF
 * signature. It then writes the file into a cache folder and hands a content URI to a chooser so
 * another app can show it. Each failure checked for here comes back as Result.failure with a
 * Spanish message, and success returns the cached file. Only the file writing is moved to the IO
 * dispatcher; the activity start runs in the caller's context.
 */
package com.quameto.feature.shared

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.quameto.core.network.FenixBinaryResult
import com.quameto.core.network.FenixRepository
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openFenixPdf(
    context: Context,
    repository: FenixRepository,
    pathOrUrl: String,
    fallbackName: String = "documento",
): Result<File> {
    val reference = pathOrUrl.trim()
    // The blank check on the trimmed reference stops the function before any repository call.
    if (reference.isBlank()) return Result.failure(IllegalArgumentException("No se recibió la ruta del PDF."))

    return when (val download = repository.downloadBinary(reference)) {
        is FenixBinaryResult.Failure -> Result.failure(IllegalStateException(download.message))
        is FenixBinaryResult.Success -> {
            val binary = download.response
            val bytes = binary.bytes
            // A PDF file starts with the "%PDF-" signature.
            val looksLikePdf = bytes.size >= 5 &&
                bytes[0] == '%'.code.toByte() &&
                bytes[1] == 'P'.code.toByte() &&
                bytes[2] == 'D'.code.toByte() &&
                bytes[3] == 'F'.code.toByte() &&
                bytes[4] == '-'.code.toByte()
            if (!looksLikePdf) {
                // A null or blank Content-Type is reported as "desconocido" so the message stays
                // readable.
                val type = binary.contentType?.takeIf { it.isNotBlank() } ?: "desconocido"
                return Result.failure(IllegalStateException("El servidor no devolvió un PDF válido (Content-Type: $type)."))
            }

            val pdfFileResult = withContext(Dispatchers.IO) {
                runCatching {
                    val folder = File(context.cacheDir, "documentos_fenix").apply { mkdirs() }
                    // Only the last segment under either slash style is kept, so "a/b\\c.pdf"
                    // becomes "c.pdf"; a blank result falls back to fallbackName.
                    val incoming = binary.fileName
                        ?.substringAfterLast('/')
                        ?.substringAfterLast('\\')
                        ?.trim()
                        .orEmpty()
                        .ifBlank { fallbackName }
                    // For example, "Factura 001#.PDF" becomes "Factura_001_.PDF" and keeps its
                    // extension, since the check ignores case. Two downloads with the same cleaned
                    // name overwrite each other in the folder.
                    val safeName = incoming
                        .replace(Regex("[^A-Za-z0-9._-]"), "_")
                        .trim('_', '.')
                        .ifBlank { "documento" }
                        .let { if (it.endsWith(".pdf", ignoreCase = true)) it else "$it.pdf" }
                    val target = File(folder, safeName)
                    FileOutputStream(target).use { it.write(bytes) }
                    // require throws inside runCatching, so an empty write turns into a failure
                    // result.
                    require(target.length() > 0L) { "El PDF descargado está vacío." }
                    target
                }
            }
            // This return leaves openFenixPdf itself, not just the lambda.
            val pdfFile = pdfFileResult.getOrElse { return Result.failure(it) }

            val uri = runCatching {
                // getUriForFile throws when no FileProvider with this authority covers the cache
                // folder, and that exception is returned as the failure.
                FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    pdfFile,
                )
            }.getOrElse {
                return Result.failure(it)
            }

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/pdf")
                // Without this read grant the chosen app cannot open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            try {
                context.startActivity(Intent.createChooser(intent, "Abrir PDF"))
                // Success means the chooser was started, not that a viewer actually opened the
                // file.
                Result.success(pdfFile)
            } catch (_: ActivityNotFoundException) {
                Result.failure(IllegalStateException("No hay una aplicación disponible para abrir archivos PDF en este dispositivo."))
            } catch (exception: Exception) {
                // Other exceptions are wrapped with their cause kept, using a generic message when
                // they have none.
                Result.failure(IllegalStateException(exception.message ?: "No se pudo abrir el PDF.", exception))
            }
        }
    }
}
