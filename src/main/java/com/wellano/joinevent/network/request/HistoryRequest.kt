/*
 * Wraps one history value as JSON under the key "history" and returns it encrypted through the
 * call that takes a Context.
 */
package com.wellano.joinevent.network.request

import android.content.Context
import com.google.gson.Gson
import com.wellano.joinevent.encryption.JoinEventEnCryption

data class HistoryRequest(var history: String = "") {

    fun toJson(context: Context): String {
        val encryption = JoinEventEnCryption()
        val requestJson = Gson().toJson(this)
        val encryptJson = encryption.enCryptionCurrentLogin(context, requestJson)
        return encryptJson
    }
}
