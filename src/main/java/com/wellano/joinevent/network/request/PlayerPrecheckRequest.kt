/*
 * Builds the precheck request, with key defaulting to reward. toJson logs the Gson JSON of the
 * three fields, then returns enCryptionCurrentLogin's output for that JSON and the context.
 */
package com.wellano.joinevent.network.request

import android.content.Context
import com.google.gson.Gson
import com.wellano.joinevent.encryption.JoinEventEnCryption
import com.wellano.joinevent.ext.printLogError

data class PlayerPrecheckRequest(
    var `key`: String = "reward",
    var player: String = "",
    var mission_suceess: String = "",
) {
    fun toJson(context: Context): String {
        "json".printLogError(Gson().toJson(this))
        val jce = JoinEventEnCryption()
        val encode =
            jce.enCryptionCurrentLogin(context, Gson().toJson(this))
        "encode".printLogError(encode)
        return encode
    }
}
