/*
 * Turns a trade number into an encrypted JSON string. Gson writes the single field under the key
 * "number", and the result is encrypted through the call that takes a Context.
 */
package com.wellano.joinevent.network.request

import android.content.Context
import com.google.gson.Gson
import com.wellano.joinevent.encryption.JoinEventEnCryption

data class CancelTradeRequest(var number: String = "") {

    fun toJson(context: Context): String {
        val encryption = JoinEventEnCryption()
        val requestJson = Gson().toJson(this)
        val encryptJson = encryption.enCryptionCurrentLogin(context, requestJson)
        return encryptJson
    }
}
