/*
 * Turns the player field into Gson JSON and returns enCryption's output for it, with no Context
 * needed.
 */
package com.wellano.joinevent.network.request

import com.google.gson.Gson
import com.wellano.joinevent.encryption.JoinEventEnCryption

data class PlayerSearchRequest(
    var player: String = "",
) {
    fun toJson(): String {
        val jce = JoinEventEnCryption()
        return jce.enCryption(Gson().toJson(this))
    }
}
