package com.quameto.core.network

/** A downloaded document: HTTP code, its bytes, and the type and file name the server gave. */
class FenixBinaryResponse(
    val code: Int,
    val bytes: ByteArray,
    val contentType: String?,
    val fileName: String?
)
