/*
 * Carries only a key, so with key "abc" the JSON is {"key":"abc"}. toJson logs that JSON and
 * returns enCryptionCurrentLogin's output for it and the context.
 */
package com.wellano.joinevent.network.request

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.wellano.joinevent.encryption.JoinEventEnCryption

data class RewardListRequest(
    var `key`: String = "",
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
