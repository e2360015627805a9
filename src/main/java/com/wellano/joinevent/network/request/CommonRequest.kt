/*
 * Encrypts a key and keyword pair as JSON. It logs the plain JSON and the encrypted result at
 * error level under the tags "json" and "encode".
 */
package com.wellano.joinevent.network.request

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.wellano.joinevent.encryption.JoinEventEnCryption

data class CommonRequest(var key: String = "", var keyword: String = "") {

    fun toJson(context: Context): String {
        Log.e("json",Gson().toJson(this))
        val encryption = JoinEventEnCryption()
        val requestJson = Gson().toJson(this)
        val encryptJson = encryption.enCryptionCurrentLogin(context, requestJson)
        Log.e("encode",encryptJson)

        return encryptJson
    }

}
