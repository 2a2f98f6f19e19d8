/*
 * Supplies point-of-sale helpers: a fixed list of payment options, cart updates and totals,
 * product parsing from a network call result, and the JSON body for a sale request. Parsed
 * products enter the cart through addProduct; cartTotal and buildSalePayload then read the same
 * CartLine list, and money rounds every amount to two decimals. shouldUseExact separately
 * classifies a search query.
 */
package com.quameto.feature.pos

import com.quameto.core.network.FenixCallResult
import com.quameto.feature.shared.ClientLookupSelection
import org.json.JSONArray
import org.json.JSONObject

val paymentOptions = listOf(
    PaymentOption(label = "Efectivo", method = "efectivo", sriCode = "01"),
    PaymentOption(label = "Transferencia", method = "transferencia", sriCode = "19"),
    PaymentOption(label = "Tarjeta", method = "tarjeta", sriCode = "20"),
    PaymentOption(label = "Crédito", method = "credito", sriCode = "21"),
)

/**
 * Merges by product id: a matching line gets its quantity raised by one through copy, otherwise a
 * new line with quantity 1 is appended.
 */
fun addProduct(cart: MutableList<CartLine>, product: PosProduct) {
    val index = cart.indexOfFirst { it.product.id == product.id }
    if (index >= 0) {
        val line = cart[index]
        cart[index] = line.copy(qty = line.qty + 1)
    } else {
        cart.add(CartLine(product = product, qty = 1))
    }
}

fun productMeta(product: PosProduct): String =
    listOfNotNull(
        product.codigo?.let { "Código $it" },
        product.sku?.let { "SKU $it" },
        product.stock?.let { "Stock ${formatStock(it)}" },
    ).joinToString(" · ")

/**
 * Drops the decimal part only for whole values, so 5.0 prints as "5" and 5.5 as "5.5".
 */
private fun formatStock(value: Double): String {
    val intValue = value.toLong()
    return if (value == intValue.toDouble()) intValue.toString() else value.toString()
}

/**
 * Accepts a top-level array, or else the first of the keys "productos", "items" and "data" in an
 * object; a non-success result or a missing array gives an empty list.
 */
fun parseProducts(result: FenixCallResult): List<PosProduct> {
    val array = when (result) {
        is FenixCallResult.Success ->
            result.response.jsonArray
                ?: result.response.jsonObject?.optJSONArray("productos")
                ?: result.response.jsonObject?.optJSONArray("items")
                ?: result.response.jsonObject?.optJSONArray("data")
        else -> null
    } ?: return emptyList()

    // After mapping, products priced at zero or less are filtered out, so an item without a usable
    // price never reaches the cart.
    return (0 until array.length()).mapNotNull { index ->
        val item = array.optJSONObject(index) ?: return@mapNotNull null
        // Uses "producto_id" when "id" is absent; rows whose id is missing or not positive are
        // skipped.
        val id = item.optLong("id", item.optLong("producto_id", -1L))
        if (id <= 0L) return@mapNotNull null
        // Stock stays null when the key is missing or JSON null, which makes productMeta leave it
        // out; a blank barcode or sku becomes null in the same way.
        PosProduct(
            id = id,
            nombre = item.optString("nombre", item.optString("producto", "Producto #$id")),
            precio = firstDouble(item, "precio", "pvp", "precio_venta", "precio_mayorista"),
            stock = if (item.has("stock") && !item.isNull("stock")) item.optDouble("stock") else null,
            codigo = item.optString("codigo_barras", item.optString("codigo", "")).ifBlank { null },
            sku = item.optString("sku", "").ifBlank { null },
            inventariado = parseInventariado(item),
        )
    }.filter { it.precio > 0 }
}

private fun parseInventariado(item: JSONObject): Boolean {
    // A missing key counts as true; Spanish or English text values are matched after trimming and
    // lowercasing, and anything else falls back to optBoolean with default true.
    val raw = item.optString("inventariado", "Sí").trim().lowercase()
    return when (raw) {
        "0", "false", "no", "n" -> false
        "1", "true", "sí", "si", "s", "yes" -> true
        else -> item.optBoolean("inventariado", true)
    }
}

/**
 * Returns the first listed field holding a positive number; a string with a decimal comma such as
 * "2,50" parses as 2.5, and unparsable or non-positive values move on to the next name, ending at
 * 0.0.
 */
private fun firstDouble(item: JSONObject, vararg names: String): Double {
    for (name in names) {
        if (item.has(name) && !item.isNull(name)) {
            val raw = item.opt(name)
            val value = when (raw) {
                is Number -> raw.toDouble()
                is String -> raw.replace(',', '.').toDoubleOrNull() ?: 0.0
                else -> 0.0
            }
            if (value > 0) return value
        }
    }
    return 0.0
}

fun cartTotal(cart: List<CartLine>): Double = money(cart.sumOf { it.product.precio * it.qty })

fun buildSalePayload(
    client: ClientLookupSelection,
    cart: List<CartLine>,
    payment: PaymentOption,
    reference: String,
    requestId: String,
    receivedAmount: Double? = null,
): JSONObject {
    // A blank request id throws IllegalArgumentException before any JSON is built.
    require(requestId.isNotBlank()) { "requestId no puede estar vacío" }
    val products = JSONArray()
    cart.forEach { line ->
        val unitPrice = money(line.product.precio)
        products.put(
            JSONObject()
                .put("id", line.product.id)
                .put("producto_id", line.product.id)
                .put("cantidad", line.qty)
                .put("precio", unitPrice)
                .put("precio_unitario", unitPrice),
        )
    }

    val total = cartTotal(cart)
    val isCredit = payment.method == "credito"
    // Credit puts the whole total in creditAmount and zero in cashPaid; other methods pay the full
    // total, so the single payment entry's importe equals the cart total either way.
    val creditAmount = if (isCredit) total else 0.0
    val cashPaid = if (isCredit) 0.0 else total
    // After trimming, a reference is kept only for methods other than efectivo and credito; a
    // blank one becomes null and its key is omitted.
    val paymentReference = reference.trim().takeIf { it.isNotBlank() && payment.method != "efectivo" && payment.method != "credito" }
    val paidReceived = if (payment.method == "efectivo") {
        // Received cash defaults to the total and never goes below it: 7.00 received on a 10.00
        // total is sent as 10.00, while 20.00 stays 20.00.
        money(receivedAmount ?: total).coerceAtLeast(total)
    } else {
        null
    }
    val formasPago = JSONArray().put(
        JSONObject()
            .put("metodo", payment.method)
            .put("importe", if (isCredit) creditAmount else cashPaid)
            .put("forma_pago_codigo", payment.sriCode)
            .apply {
                if (paidReceived != null) put("monto_recibido", paidReceived)
                if (paymentReference != null) put("referencia", paymentReference)
            },
    )

    // Blank client fields fall back to fixed defaults, and id_cliente reuses the document when the
    // client id is blank.
    val cleanDocumento = client.cedula.trim().ifBlank { "9999999999999" }
    val cleanNombre = client.nombre.trim().ifBlank { "CONSUMIDOR FINAL" }
    return JSONObject()
        .put("request_id", requestId)
        // The client document and name are sent under several alias keys.
        .put("cliente_id", cleanDocumento)
        .put("id_cliente", client.id.ifBlank { cleanDocumento })
        .put("cliente_documento", cleanDocumento)
        .put("identificacion", cleanDocumento)
        .put("cedula", cleanDocumento)
        .put("documento", cleanDocumento)
        .put("cliente_nombre", cleanNombre)
        .put("nombre_cliente", cleanNombre)
        .put("nombre", cleanNombre)
        .put("telefono", client.telefono.trim())
        .put("correo", client.correo.trim())
        .put("email", client.correo.trim())
        .put("direccion", client.direccion.trim())
        .put("tipo_identificacion", client.tipoIdentificacion.trim().ifBlank { "Cédula" })
        .put("tipo_contribuyente", client.tipoContribuyente.trim().ifBlank { "Persona Natural" })
        .put("obligado_contabilidad", client.obligadoContabilidad.trim().ifBlank { "No" })
        .put("productos", products)
        .put("formas_pago", formasPago)
        .put("metodo_pago", payment.method)
        .put("forma_pago_codigo", payment.sriCode)
        .put("monto_pagado", cashPaid)
        .put("emitir_factura", false)
}

fun shouldUseExact(q: String): Boolean {
    val clean = q.trim()
    if (clean.isBlank()) return false
    // All-digit queries, or any query of six or more characters without whitespace, count as
    // exact; "abc" and "leche entera" do not.
    if (clean.all(Char::isDigit)) return true
    if (clean.length >= 6 && !clean.any(Char::isWhitespace)) return true
    return false
}

/**
 * The 1e-9 nudge lifts values stored just below a half cent: 1.005 becomes 100.5000001 after
 * scaling and rounds to 1.01 instead of 1.0.
 */
fun money(value: Double): Double = kotlin.math.round((value + 1e-9) * 100.0) / 100.0
