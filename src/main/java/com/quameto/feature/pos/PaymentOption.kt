/*
 * Groups a display label with its method and sriCode strings, none of which may be null.
 */
package com.quameto.feature.pos

data class PaymentOption(val label: String, val method: String, val sriCode: String)
