/*
 * Pairs a key with an exhibitor value. toJson serializes both to JSON with Gson, logs the JSON and
 * the result under one tag, and returns enCryptionCurrentLogin's output.
 */
package com.wellano.joinevent.network.request

import android.content.Context
import com.google.gson.Gson
import com.wellano.joinevent.encryption.JoinEventEnCryption
import com.wellano.joinevent.ext.printLogError

data class ProductsRequest(
    var key: String = "",
    var exhibitor: String = "",
) {
    fun toJson(context: Context): String {
        "ProductsRequest".printLogError(Gson().toJson(this))
        val jce = JoinEventEnCryption()
        val encode = jce.enCryptionCurrentLogin(context, Gson().toJson(this))
        "ProductsRequest".printLogError(encode)
        return encode
    }
}
