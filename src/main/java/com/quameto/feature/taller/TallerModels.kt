/*
 * Turns loosely shaped JSON from the workshop backend into device-model, catalog and order-summary
 * objects, keeps a repair order's cart priced consistently, and builds the JSON bodies sent back
 * for saving orders and changing their state. Each parser tries a list of alternative keys through
 * the private firstString, firstDouble and firstLong helpers and drops records that lack an id or
 * name. All cart operations return new lists, and each changed line goes through
 * recalculateCartItem, which derives every amount from the IVA-inclusive unit price.
 * validateOrdenBeforeSave is meant to run before orderCreatePayload, which performs no checks of
 * its own.
 */
package com.quameto.feature.taller

import java.time.LocalDate
import java.util.UUID
import kotlin.math.max
import kotlin.math.round
import org.json.JSONArray
import org.json.JSONObject

/**
 * Service states as sent to the server; NO REPARADO contains a space, and stateChangePayload trims
 * and uppercases whatever state it is given.
 */
const val TALLER_ESTADO_RECIBIDO = "RECIBIDO"
const val TALLER_ESTADO_REPARADO = "REPARADO"
const val TALLER_ESTADO_NO_REPARADO = "NO REPARADO"
const val TALLER_ESTADO_ANULADA = "ANULADA"
const val TALLER_ESTADO_ENTREGADO = "ENTREGADO"

const val TALLER_ENDPOINT_KPIS = "/api/detalle_orden/dashboard/kpis"
const val TALLER_ENDPOINT_LISTAR_MODELOS = "/dispositivos-modelos/api/listar"
const val TALLER_ENDPOINT_BUSCAR_MODELO = "/dispositivos-modelos/buscar"
const val TALLER_ENDPOINT_CREAR_MODELO = "/dispositivos-modelos/api/crear"
const val TALLER_ENDPOINT_BUSCAR_ITEM = "/productos/buscar_item"
const val TALLER_ENDPOINT_GUARDAR_ORDEN = "/api/detalle_orden/guardar_orden_completa"
const val TALLER_ENDPOINT_LISTAR_ORDENES = "/api/detalle_orden/ordenes/"

/**
 * ISO yyyy-MM-dd date in the device's default time zone.
 */
fun todayTallerDate(): String = LocalDate.now().toString()

/**
 * Returns a new random id on every call; orderCreatePayload writes the value it receives both at
 * the top level and inside the orden object.
 */
fun newTallerRequestId(): String = "ST-ANDROID-" + UUID.randomUUID().toString()

// A tiny epsilon is added before rounding so binary fractions just below a half round up.
fun roundMoney(value: Double): Double = round((value + 0.0000001) * 100.0) / 100.0

/**
 * Same scheme at six decimals, used for unit and total costs so that small per-unit costs keep
 * their precision.
 */
fun roundCost6(value: Double): Double = round((value + 0.0000000001) * 1_000_000.0) / 1_000_000.0

/**
 * Treats precioFinal as the IVA-inclusive unit price and derives everything else from it. Example:
 * precio 11.50, iva 15, cantidad 2, costo 6 gives total 23.00, subtotal 23/1.15 = 20.00, ivaTotal
 * 3.00, unit base 10.00, unit IVA 1.50, costoTotal 12, utilidad 8.00. It reads only cantidad, iva,
 * precioFinal and costo, so running it again on its own output gives the same values.
 */
fun recalculateCartItem(item: TallerCartItem): TallerCartItem {
    // Quantity is raised to at least 1 but has no upper bound here; callers cap it at 9999.
    // Negative IVA, price and cost become 0.
    val quantity = max(1, item.cantidad)
    val iva = max(0.0, item.iva)
    val priceFinal = max(0.0, roundMoney(item.precioFinal))
    val costo = max(0.0, roundCost6(item.costo))

    val totalFinal = roundMoney(priceFinal * quantity)
    // The subtotal is taken from the line total rather than from the unit price, so rounding
    // residue stays in the unit figures and never in the totals.
    val subtotal = if (iva > 0) roundMoney(totalFinal / (1.0 + iva / 100.0)) else totalFinal
    val ivaTotal = if (iva > 0) roundMoney(totalFinal - subtotal) else 0.0
    val unidadSinIva = if (quantity > 0) roundMoney(subtotal / quantity.toDouble()) else 0.0
    // The unit IVA is taken as the remainder, so the unit base plus the unit IVA always equals
    // precioFinal.
    val ivaUnitario = roundMoney(priceFinal - unidadSinIva)
    val costoTotal = roundCost6(costo * quantity)
    val utilidad = roundMoney(subtotal - costoTotal)

    return item.copy(
        cantidad = quantity,
        precioBaseUnitario = unidadSinIva,
        precioFinal = priceFinal,
        costo = costo,
        iva = iva,
        ivaMontoUnitario = ivaUnitario,
        utilidadUnitaria = roundMoney(unidadSinIva - costo),
        subtotal = subtotal,
        ivaTotal = ivaTotal,
        total = totalFinal,
        costoTotal = costoTotal,
        utilidadTotal = utilidad
    )
}

/**
 * Lines match only on a non-blank id, so every item with a blank id is appended as a separate
 * line. On a match the existing line keeps its price and only the quantities are summed, capped at
 * 9999. An appended item is not capped.
 */
fun addOrIncrementCartItem(current: List<TallerCartItem>, newItem: TallerCartItem): List<TallerCartItem> {
    val safeItem = recalculateCartItem(newItem)
    val index = current.indexOfFirst { it.id == safeItem.id && safeItem.id.isNotBlank() }
    if (index < 0) {
        return current + safeItem
    }

    return current.mapIndexed { position, existing ->
        if (position == index) {
            val quantity = (existing.cantidad + safeItem.cantidad).coerceAtMost(9999)
            recalculateCartItem(existing.copy(cantidad = quantity))
        } else {
            existing
        }
    }
}

fun updateCartItemQuantity(current: List<TallerCartItem>, itemId: String, quantity: Int): List<TallerCartItem> {
    // Values below 1 become 1 and values above 9999 become 9999. Every line with a matching id is
    // updated; an unknown id leaves the list content unchanged.
    val safeQuantity = quantity.coerceIn(1, 9999)
    return current.map { item ->
        if (item.id == itemId) {
            recalculateCartItem(item.copy(cantidad = safeQuantity))
        } else {
            item
        }
    }
}

/**
 * A negative price becomes 0 and is then rounded to cents by recalculateCartItem. There is no
 * upper bound here; validateOrdenBeforeSave rejects 0 and anything above 999999.99.
 */
fun updateCartItemPriceFinal(current: List<TallerCartItem>, itemId: String, priceFinal: Double): List<TallerCartItem> {
    return current.map { item ->
        if (item.id == itemId) {
            recalculateCartItem(
                item.copy(
                    precioFinal = max(0.0, priceFinal)
                )
            )
        } else {
            item
        }
    }
}

fun removeCartItem(current: List<TallerCartItem>, itemId: String): List<TallerCartItem> {
    // Removes every line with this id, so a blank id removes all blank-id lines.
    return current.filterNot { it.id == itemId }
}

/**
 * Each line is recalculated first so that stale stored amounts cannot skew the sums. The sums are
 * rounded to cents, including costoTotal, which is kept at six decimals per line. items counts
 * lines and unidades adds up quantities.
 */
fun cartTotals(items: List<TallerCartItem>): TallerCartTotals {
    val safeItems = items.map { recalculateCartItem(it) }
    return TallerCartTotals(
        subtotal = roundMoney(safeItems.sumOf { it.subtotal }),
        ivaTotal = roundMoney(safeItems.sumOf { it.ivaTotal }),
        total = roundMoney(safeItems.sumOf { it.total }),
        costoTotal = roundMoney(safeItems.sumOf { it.costoTotal }),
        utilidadTotal = roundMoney(safeItems.sumOf { it.utilidadTotal }),
        items = safeItems.size,
        unidades = safeItems.sumOf { it.cantidad }
    )
}

/**
 * Blank description, type and unit fall back to the name, "producto" and "unidad". Photo, brand
 * and category are not carried into the cart line.
 */
fun TallerCatalogItem.toCartItem(quantity: Int = 1): TallerCartItem = recalculateCartItem(
    TallerCartItem(
        id = id,
        codigo = codigo,
        nombre = nombre,
        descripcion = descripcion.ifBlank { nombre },
        tipoItem = tipoItem.ifBlank { "producto" },
        cantidad = max(1, quantity),
        precioFinal = precioFinal,
        costo = costo,
        iva = iva,
        sku = sku,
        codigoBarras = codigoBarras,
        unidadMedida = unidadMedida.ifBlank { "unidad" },
        stock = stock,
        inventariado = inventariado
    )
)

/**
 * The id is "MANUAL-" plus a UUID, which is not numeric, so validateOrdenBeforeSave reports such a
 * line as missing from the catalog and orderCreatePayload would send id 0. IVA defaults to 15
 * percent.
 */
fun manualCartItem(
    nombre: String,
    precioFinal: Double,
    costo: Double = 0.0,
    iva: Double = 15.0,
    cantidad: Int = 1
): TallerCartItem {
    val cleanName = nombre.trim()
    val id = "MANUAL-" + UUID.randomUUID().toString()
    return recalculateCartItem(
        TallerCartItem(
            id = id,
            codigo = id,
            nombre = cleanName,
            descripcion = cleanName,
            tipoItem = "servicio",
            cantidad = max(1, cantidad),
            precioFinal = max(0.0, precioFinal),
            costo = max(0.0, costo),
            iva = max(0.0, iva),
            unidadMedida = "unidad",
            inventariado = false
        )
    )
}

fun parseDeviceModels(jsonObject: JSONObject?, jsonArray: JSONArray?): List<TallerDeviceModel> {
    // An explicit array wins; otherwise the first array found under these keys, in this order, is
    // used. An empty list is returned when none is found.
    val array = jsonArray
        ?: jsonObject?.optJSONArray("data")
        ?: jsonObject?.optJSONArray("items")
        ?: jsonObject?.optJSONArray("results")
        ?: jsonObject?.optJSONArray("modelos")
        ?: return emptyList()

    return buildList {
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            deviceModelFromJson(item)?.let { add(it) }
        }
    }.distinctBy { it.id }
}

fun deviceModelFromJson(item: JSONObject): TallerDeviceModel? {
    // firstLong returns -1 when no positive id is found, so such records are dropped, as are ids
    // that do not fit in an Int.
    val safeId = item.firstLong("id", "id_modelo", "modelo_id").let {
        if (it <= 0L || it > Int.MAX_VALUE.toLong()) return null
        it.toInt()
    }
    val marca = item.firstString("marca", "brand")
    val comercial = item.firstString("modelo_comercial", "modelo", "nombre")
    if (marca.isBlank() || comercial.isBlank()) return null

    return TallerDeviceModel(
        id = safeId,
        marca = marca,
        modeloComercial = comercial,
        modeloTecnico = item.firstString("modelo_tecnico", "technical_model"),
        foto = item.firstString("foto", "imagen", "image")
    )
}

/**
 * Accepts a creation response that is wrapped under data, item or modelo, or unwrapped. The first
 * candidate with an id from 1 to Int.MAX_VALUE wins, and any blank field in it is filled from the
 * trimmed values the caller submitted. Returns null when no candidate has a usable id.
 */
fun createdDeviceModelFromJson(
    jsonObject: JSONObject?,
    fallbackMarca: String,
    fallbackComercial: String,
    fallbackTecnico: String,
    fallbackFoto: String
): TallerDeviceModel? {
    val candidates = listOfNotNull(
        jsonObject?.optJSONObject("data"),
        jsonObject?.optJSONObject("item"),
        jsonObject?.optJSONObject("modelo"),
        jsonObject
    )

    candidates.forEach { item ->
        val id = item.firstLong("id", "id_modelo", "modelo_id").takeIf { it in 1..Int.MAX_VALUE.toLong() }?.toInt()
        if (id != null) {
            return TallerDeviceModel(
                id = id,
                marca = item.firstString("marca").ifBlank { fallbackMarca.trim() },
                modeloComercial = item.firstString("modelo_comercial", "modelo", "nombre").ifBlank { fallbackComercial.trim() },
                modeloTecnico = item.firstString("modelo_tecnico").ifBlank { fallbackTecnico.trim() },
                foto = item.firstString("foto", "imagen").ifBlank { fallbackFoto.trim() }
            )
        }
    }
    return null
}

/**
 * Unlike parseDeviceModels, duplicate ids are not removed.
 */
fun parseCatalogItems(jsonObject: JSONObject?, jsonArray: JSONArray?): List<TallerCatalogItem> {
    val array = jsonArray
        ?: jsonObject?.optJSONArray("items")
        ?: jsonObject?.optJSONArray("productos")
        ?: jsonObject?.optJSONArray("data")
        ?: jsonObject?.optJSONArray("results")
        ?: jsonObject?.optJSONArray("resultados")
        ?: return emptyList()

    return buildList {
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            catalogItemFromJson(item)?.let { add(it) }
        }
    }
}

fun catalogItemFromJson(item: JSONObject): TallerCatalogItem? {
    // IVA is read first because the price fallback in firstPriceFinal needs it to add tax to a
    // base price.
    val iva = item.firstDouble("iva", "porcentaje_iva", "iva_porcentaje", "tarifa_iva").coerceAtLeast(0.0)
    val priceFinal = item.firstPriceFinal(iva)
    // id and codigo fall back on each other, so a record that only has "codigo" ends up with id
    // equal to codigo. The id may be non-numeric, and validateOrdenBeforeSave later rejects such
    // cart lines.
    val id = item.firstString("id", "codigo", "catalogo_id")
    val codigo = item.firstString("codigo", "id", "catalogo_id")
    val nombre = item.firstString("nombre", "descripcion", "producto")
    if (id.isBlank() || codigo.isBlank() || nombre.isBlank()) return null

    return TallerCatalogItem(
        id = id,
        codigo = codigo,
        nombre = nombre,
        descripcion = item.firstString("descripcion", "nombre", "producto").ifBlank { nombre },
        tipoItem = item.firstString("tipo_item", "tipo").ifBlank { "producto" },
        precioFinal = priceFinal,
        costo = item.firstDouble("costo", "costo_unitario").coerceAtLeast(0.0),
        iva = iva,
        sku = item.firstString("sku"),
        codigoBarras = item.firstString("codigo_barras", "barcode"),
        unidadMedida = item.firstString("unidad_medida").ifBlank { "unidad" },
        foto = item.firstString("foto", "imagen").ifBlank { "/static/images/default.png" },
        marca = item.firstString("marca"),
        categoria = item.firstString("categoria"),
        subcategoria = item.firstString("subcategoria"),
        stock = item.firstDouble("stock"),
        stockMinimo = item.firstDouble("stock_minimo"),
        inventariado = item.optBoolean("inventariado", false),
        agotado = item.optBoolean("agotado", false)
    )
}

fun parseOrders(jsonObject: JSONObject?, jsonArray: JSONArray?): List<TallerOrderSummary> {
    val array = jsonArray
        ?: jsonObject?.optJSONArray("ordenes")
        ?: jsonObject?.optJSONArray("data")
        ?: jsonObject?.optJSONArray("items")
        ?: jsonObject?.optJSONArray("results")
        ?: return emptyList()

    return buildList {
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            orderSummaryFromJson(item)?.let { add(it) }
        }
    }
}

fun orderSummaryFromJson(item: JSONObject): TallerOrderSummary? {
    // firstLong never returns 0 or a negative value, so this drops only records without any
    // positive id.
    val id = item.firstLong("id", "orden_id", "id_orden")
    if (id <= 0L) return null

    val marca = item.firstString("equipo_marca", "marca")
    val modelo = item.firstString("equipo_modelo", "modelo")
    // Brand and model are joined with a space, for example "Samsung A12". When both are blank the
    // generic equipment field is used instead, and then the placeholder text.
    val equipo = listOf(marca, modelo).filter { it.isNotBlank() }.joinToString(" ").ifBlank {
        item.firstString("equipo", "dispositivo", "producto")
    }

    return TallerOrderSummary(
        id = id,
        numeroOrden = item.firstString("numero_orden", "orden", "num_orden"),
        idServicio = item.firstString("id_servicio", "servicio"),
        cliente = item.firstString("cliente", "nombre_cliente", "cliente_nombre").ifBlank { "Cliente sin nombre" },
        cedula = item.firstString("cedula", "identificacion", "documento"),
        telefono = item.firstString("telefono", "celular"),
        equipo = equipo.ifBlank { "Equipo sin detalle" },
        marca = marca,
        modelo = modelo,
        serie = item.firstString("equipo_serie", "serie", "imei"),
        estadoServicio = item.firstString("estado_servicio", "estado", "estado_orden").ifBlank { "SIN_ESTADO" },
        tecnico = item.firstString("tecnico_asignado", "tecnico"),
        fechaIngreso = item.firstString("fecha_ingreso", "fecha", "created_at"),
        total = item.firstDouble("pvp", "total", "total_orden")
    )
}

/**
 * Returns the first failing rule as a user-facing message, or null when the order can be saved, so
 * the order of checks decides which message is shown. Cart ids must parse as positive Long values,
 * quantities must lie in 1..9999, and the final price must be finite and within (0, 999999.99].
 */
fun validateOrdenBeforeSave(form: TallerOrdenForm, cart: List<TallerCartItem>): String? {
    if (form.cedula.trim().isBlank()) return "Seleccione un cliente válido antes de generar la orden."
    if (form.idModelo <= 0) return "Seleccione un modelo válido del catálogo de dispositivos."
    if (form.equipoMarca.trim().isBlank() || form.equipoModelo.trim().isBlank()) {
        return "El modelo seleccionado no tiene marca/modelo válidos."
    }
    if (form.fallaReportada.trim().isBlank()) return "Ingrese la falla reportada por el cliente."
    if (cart.isEmpty()) return "Agregue al menos un repuesto o servicio."
    if (cart.size > 100) return "La orden excede el máximo permitido de 100 líneas."
    cart.firstOrNull { (it.id.toLongOrNull() ?: 0L) <= 0L }?.let { return "Todos los repuestos y servicios deben existir en Catálogo." }
    cart.firstOrNull { it.cantidad !in 1..9999 }?.let { return "Cantidad fuera de rango para ${it.nombre}." }
    cart.firstOrNull { !(it.precioFinal.isFinite() && it.precioFinal > 0.0 && it.precioFinal <= 999999.99) }
        ?.let { return "PVP final inválido para ${it.nombre}." }
    return null
}

/**
 * Per product only the id, quantity and final price are sent; no derived totals leave the device.
 * Lines are recalculated first, so the quantity is at least 1 and the price is rounded to cents. A
 * non-numeric id is sent as 0.
 */
fun orderCreatePayload(form: TallerOrdenForm, cart: List<TallerCartItem>, requestId: String): JSONObject {
    val cleanRequestId = requestId.trim()
    val orden = JSONObject()
        .put("request_id", cleanRequestId)
        .put("cliente_identificacion", form.cedula.trim())
        .put("cedula", form.cedula.trim())
        .put("nombre_cliente", form.nombreCliente.trim())
        .put("telefono", form.telefono.trim())
        .put("correo", form.correo.trim())
        .put("direccion", form.direccion.trim())
        .put("tipo_identificacion", form.tipoIdentificacion.trim())
        .put("tipo_contribuyente", form.tipoContribuyente.trim())
        .put("obligado_contabilidad", form.obligadoContabilidad.trim())
        .put("equipo_marca", form.equipoMarca.trim())
        .put("equipo_modelo", form.equipoModelo.trim())
        .put("equipo_serie", form.equipoSerie.trim())
        .put("equipo_color", form.equipoColor.trim())
        .put("falla_reportada", form.fallaReportada.trim())
        .put("observaciones", form.observaciones.trim())
        .put("accesorios_entregados", form.accesoriosEntregados.trim())
        .put("estado_equipo", form.estadoEquipo.trim())
        .put("tecnico_asignado", form.tecnicoAsignado.trim().ifBlank { "No asignado" })
        .put("id_modelo", form.idModelo)
        .put("foto_equipo", form.fotoEquipo.trim())

    val productos = JSONArray()
    cart.map { recalculateCartItem(it) }.forEach { item ->
        val productId = item.id.toLongOrNull() ?: 0L
        productos.put(
            JSONObject()
                .put("id", productId)
                .put("producto_id", productId)
                .put("cantidad", item.cantidad)
                .put("precio_final", roundMoney(item.precioFinal))
        )
    }
    // The same request id goes at the top level and inside orden.
    return JSONObject().put("request_id", cleanRequestId).put("orden", orden).put("productos", productos)
}

/**
 * The state is trimmed and uppercased, so " reparado" is sent as "REPARADO". origen and auditoria
 * are always fixed values.
 */
fun stateChangePayload(estadoServicio: String, motivo: String): JSONObject = JSONObject()
    .put("estado_servicio", estadoServicio.trim().uppercase())
    .put("motivo", motivo.trim())
    .put("origen", "ANDROID_TALLER")
    .put("auditoria", true)

fun repairedPayload(motivo: String): JSONObject = stateChangePayload(TALLER_ESTADO_REPARADO, motivo)

fun notRepairedPayload(motivo: String): JSONObject = stateChangePayload(TALLER_ESTADO_NO_REPARADO, motivo)

/**
 * A positive IVA-inclusive price under any of these keys wins. Otherwise the base price is grossed
 * up: precio 10 with iva 15 gives 11.50. The result is 0.0 when neither key parses.
 */
private fun JSONObject.firstPriceFinal(iva: Double): Double {
    val direct = firstDouble("precio_final", "pvp_unitario", "precio_bruto", "precio_con_iva", "final_unitario")
    if (direct > 0.0) return roundMoney(direct)
    val base = firstDouble("precio", "p_unitario", "precio_sin_iva")
    return if (iva > 0.0) roundMoney(base * (1.0 + iva / 100.0)) else roundMoney(base)
}

/**
 * Returns the first value that is not blank, not JSON null and not the text "null", trimmed;
 * numbers are turned into text. Returns an empty string when none qualifies.
 */
private fun JSONObject.firstString(vararg names: String): String {
    for (name in names) {
        if (!has(name)) continue
        val value = opt(name)

        if (value == null || value == JSONObject.NULL) {
            continue
        }

        val text = value.toString().trim()

        if (
            text.isNotBlank() &&
            !text.equals("null", ignoreCase = true)
        ) {
            return text
        }
    }
    return ""
}

/**
 * Strips "$" and spaces and turns commas into dots, so "$ 1,50" becomes 1.5. A value with both
 * separators, such as "1,234.50", becomes "1.234.50", fails to parse and moves on to the next key.
 * A result of 0.0 means either missing or a true zero.
 */
private fun JSONObject.firstDouble(vararg names: String): Double {
    for (name in names) {
        if (!has(name)) continue
        val value = opt(name) ?: continue

        if (value == JSONObject.NULL) {
            continue
        }

        val number = when (value) {
            is Number -> value.toDouble()
            is String -> value
                .trim()
                .replace("$", "")
                .replace(" ", "")
                .replace(",", ".")
                .toDoubleOrNull()
            else -> value
                .toString()
                .trim()
                .replace("$", "")
                .replace(" ", "")
                .replace(",", ".")
                .toDoubleOrNull()
        }

        if (number != null) {
            return number
        }
    }
    return 0.0
}

/**
 * Only a positive value is accepted, so "id": 0 falls through to the next key. A fractional number
 * is truncated (5.9 becomes 5), while the text "5.0" does not parse. -1 means nothing usable was
 * found.
 */
private fun JSONObject.firstLong(vararg names: String): Long {
    for (name in names) {
        if (!has(name)) continue
        val value = opt(name) ?: continue

        if (value == JSONObject.NULL) {
            continue
        }

        val number = when (value) {
            is Number -> value.toLong()
            is String -> value.trim().toLongOrNull()
            else -> value.toString().trim().toLongOrNull()
        }

        if (number != null && number > 0L) {
            return number
        }
    }
    return -1L
}
