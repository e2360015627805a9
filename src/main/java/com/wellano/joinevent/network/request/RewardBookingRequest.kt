/*
 * Serializes a key plus a string-to-integer reward map into JSON with Gson, logs it, and returns
 * enCryptionCurrentLogin's output for it.
 */
package com.wellano.joinevent.network.request

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.wellano.joinevent.encryption.JoinEventEnCryption
import java.util.LinkedHashMap

data class RewardBookingRequest(
    var `key`: String = "",
    var reward: LinkedHashMap<String, Int>
) {
    fun toJson(context: Context): String {
        Log.e("json", Gson().toJson(this))
        val jce = JoinEventEnCryption()
        val encode =
            jce.enCryptionCurrentLogin(context, Gson().toJson(this))
        Log.e("encode", encode)
        return encode
    }
}
