/*
 * Checks the Taller cart and order helpers without any UI. Cart totals and the quantity cap are
 * worked out from one catalog item added twice. Order validation is probed by breaking one part of
 * an otherwise valid form or cart at a time. Both tests share the same item and form.
 */
package com.quameto.feature.taller

import org.junit.Assert.assertEquals
import org.junit.Test

class TallerModelsTest {
    private val pantalla = TallerCatalogItem(
        "101", "PAN-A15", "Pantalla", "", "producto", 11.50, 4.0, 15.0, "", "", "unidad", "", "", "", "", 3.0, 1.0, true, false,
    )
    private val form = TallerOrdenForm(cedula = "0912345678", equipoMarca = "Samsung", equipoModelo = "A15", idModelo = 1, fallaReportada = "No enciende")

    @Test
    fun cartTotalsTakeTheIvaOutOfTheFinalPrice() {
        val cart = addOrIncrementCartItem(addOrIncrementCartItem(emptyList(), pantalla.toCartItem()), pantalla.toCartItem())
        val totals = cartTotals(cart)
        // Two units at a final price of 11.50 give a total of 23.00, a net of 23.00 / 1.15 = 20.00
        // and 3.00 of IVA; at a cost of 4.00 each, the cost is 8.00 and the profit 20.00 − 8.00 =
        // 12.00.
        assertEquals(listOf(20.0, 3.0, 23.0, 8.0, 12.0), listOf(totals.subtotal, totals.ivaTotal, totals.total, totals.costoTotal, totals.utilidadTotal))
        assertEquals(1 to 2, totals.items to totals.unidades)
        assertEquals(9999, updateCartItemQuantity(cart, "101", 20_000).single().cantidad)
    }

    @Test
    fun validationReportsTheFirstMissingPartOfTheOrder() {
        val cart = listOf(pantalla.toCartItem())
        // Each case breaks one part of a valid form or cart, so the message names the check that
        // rejects it; the valid pair at the end gives null.
        assertEquals("Seleccione un cliente válido antes de generar la orden.", validateOrdenBeforeSave(form.copy(cedula = " "), cart))
        assertEquals("Seleccione un modelo válido del catálogo de dispositivos.", validateOrdenBeforeSave(form.copy(idModelo = 0), cart))
        assertEquals("Ingrese la falla reportada por el cliente.", validateOrdenBeforeSave(form.copy(fallaReportada = ""), cart))
        assertEquals("Agregue al menos un repuesto o servicio.", validateOrdenBeforeSave(form, emptyList()))
        assertEquals("Todos los repuestos y servicios deben existir en Catálogo.", validateOrdenBeforeSave(form, listOf(manualCartItem("Limpieza", 5.0))))
        assertEquals("PVP final inválido para Pantalla.", validateOrdenBeforeSave(form, updateCartItemPriceFinal(cart, "101", 0.0)))
        assertEquals(null, validateOrdenBeforeSave(form, cart))
    }
}
