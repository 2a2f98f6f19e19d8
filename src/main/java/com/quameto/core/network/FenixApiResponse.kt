package com.quameto.core.network

import org.json.JSONArray
import org.json.JSONObject

/**
 * One reply of the backend: its HTTP status, raw text and the JSON it holds, if any. A 2xx reply
 * whose JSON object has no `ok` key counts as ok.
 */
class FenixApiResponse(
    val status: Int,
    val raw: String,
    val jsonObject: JSONObject?,
    val jsonArray: JSONArray?,
    val contentType: String?
) {
    val ok: Boolean
        get() = if (jsonObject?.has("ok") == true) jsonObject.optBoolean("ok") else status in 200..299

    val authenticated: Boolean
        get() = jsonObject?.optBoolean("authenticated") == true

    val message: String?
        get() = jsonObject?.takeUnless { it.isNull("message") }?.optString("message")?.takeIf { it.isNotBlank() }
}
