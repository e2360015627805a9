/*
 * Holds a search reply with two message strings, one Player and an integer success value.
 */
package com.wellano.joinevent.network.response

data class SearchResult (
    val msg: String,
    val msgsmall: String,
    val player: Player,
    val success: Int
)
