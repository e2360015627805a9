/*
 * Carries a key and a keyword, which toJson serializes with Gson and then passes through
 * JoinEventEnCryption.
 */
package com.wellano.joinevent.network.request

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.wellano.joinevent.encryption.JoinEventEnCryption

data class SearchKeywordRequest (
    var key: String = "",
    var keyword: String = ""
) {

    fun toJson(context: Context): String {
        Log.e("json", Gson().toJson(this))
        // The result of the encryption call, not the plain JSON, is returned.
        val encode = JoinEventEnCryption().enCryptionCurrentLogin(context,Gson().toJson(this))
        Log.e("encode", encode)
        return encode
    }
}
