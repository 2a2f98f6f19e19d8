/*
 * Outcome of an API call: either the response, or a message with optional HTTP status and raw
 * text.
 */
package com.quameto.core.network

sealed class FenixCallResult {
    data class Success(
        val response: FenixApiResponse
    ) : FenixCallResult()

    data class Failure(
        val message: String,
        val status: Int? = null,
        val raw: String? = null
    ) : FenixCallResult()
}
