/*
 * Builds the gate request body from a key and four nullable strings. It logs the plain JSON before
 * encrypting it with the Context.
 */
package com.wellano.joinevent.network.request

import android.content.Context
import com.google.gson.Gson
import com.wellano.joinevent.encryption.JoinEventEnCryption
import com.wellano.joinevent.ext.printLogError

data class GateRequest(var key: String = "",
                       var players: String?,
                       var helper: String?,
                       var keyword: String?,
                       var tags: String?) {

    fun toJson(context: Context): String {
                printLogError("GateRequest",Gson().toJson(this))
        val encryption = JoinEventEnCryption()
        val requestJson = Gson().toJson(this)
        val encryptJson = encryption.enCryptionCurrentLogin(context, requestJson)
                printLogError("GateRequest加密",encryptJson)

        return encryptJson
    }
}
