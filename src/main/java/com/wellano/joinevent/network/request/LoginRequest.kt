/*
 * Serializes login credentials and an optional code, logs a copy with the password masked, and
 * encrypts the real JSON.
 */
package com.wellano.joinevent.network.request

import com.google.gson.Gson
import com.wellano.joinevent.encryption.JoinEventEnCryption
import com.wellano.joinevent.ext.printLogError

data class LoginRequest(var account: String = "", var passwd: String = "", var code: String? = "") {

    fun toJson(): String {
        // the password is masked so it never reaches the log
                printLogError("LoginRequest",Gson().toJson(copy(passwd = "******")))
        val encryption = JoinEventEnCryption()
        val requestJson = Gson().toJson(this)
        // Unlike the other request builders, this calls enCryption, which takes no Context, so
        // toJson needs no Context either.
        val encryptJson = encryption.enCryption(requestJson)
                printLogError("LoginRequestencode",encryptJson)
        return encryptJson
    }

}
