/*
 * Contact details plus a currency map whose LinkedHashMap keeps entry insertion order.
 */
package com.wellano.joinevent.network.entity

import java.util.LinkedHashMap

data class Info(
    var currency: LinkedHashMap<String, String>,
    val email: String,
    val name: String,
    val phone: String
)
