/*
 * Builds the checkout body from a key, exhibitor, player, optional pay code and an item map, whose
 * insertion order carries into the JSON. It logs a masked copy, then encrypts the real JSON.
 */
package com.wellano.joinevent.network.request

import android.content.Context
import com.google.gson.Gson
import com.wellano.joinevent.encryption.JoinEventEnCryption
import com.wellano.joinevent.ext.printLogError
import java.util.LinkedHashMap

data class CheckoutRequest(var key: String = "",
                           var exhibitor: String = "",
                           var player: String = "",
                           var paycode: String? = "",
                           var items: LinkedHashMap<String, String>) {

    fun toJson(context: Context): String {
        // the player and paycode, which pay, are masked so they never reach the log
                printLogError("CheckoutRequest",Gson().toJson(copy(player = "******", paycode = paycode?.let { "******" })))
        val encryption = JoinEventEnCryption()
        val requestJson = Gson().toJson(this)
        val encryptJson = encryption.enCryptionCurrentLogin(context, requestJson)
                printLogError("CheckoutRequestencode",encryptJson)

        return encryptJson
    }
}
