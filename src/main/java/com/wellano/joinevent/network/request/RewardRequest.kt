/*
 * Builds a reward request whose received value defaults to 1, serialized with Gson and returned as
 * enCryptionCurrentLogin's output.
 */
package com.wellano.joinevent.network.request

import android.content.Context
import com.google.gson.Gson
import com.wellano.joinevent.encryption.JoinEventEnCryption
import com.wellano.joinevent.ext.printLogError

data class RewardRequest(
    var `key`: String?,
    var received: Int = 1,
) {
    fun toJson(context: Context): String {
        "RewardRequest".printLogError(Gson().toJson(this))
        val jce = JoinEventEnCryption()
        val encode =
            jce.enCryptionCurrentLogin(context, Gson().toJson(this))
        "RewardRequest".printLogError(encode)
        return encode
    }
}
