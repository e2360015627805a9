/*
 * Serializes the player mission-result fields to JSON with Gson, logs it, and returns the string
 * enCryptionCurrentLogin produces from that JSON and the context.
 */
package com.wellano.joinevent.network.request

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.wellano.joinevent.encryption.JoinEventEnCryption
import java.util.LinkedHashMap

data class PlayerDoingRequest(
    var `key`: String = "",
    var player: String = "",
    var mission_suceess: String = "",
    var reward: LinkedHashMap<String, String>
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
