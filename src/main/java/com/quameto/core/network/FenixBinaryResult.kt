/*
 * Outcome of a binary download: either the fetched response, or a message with an optional HTTP
 * status.
 */
package com.quameto.core.network

sealed class FenixBinaryResult {
    data class Success(
        val response: FenixBinaryResponse
    ) : FenixBinaryResult()

    data class Failure(
        val message: String,
        val status: Int? = null
    ) : FenixBinaryResult()
}
