/*
 * Pairs two integer amounts, back and win, in one response value.
 */
package com.wellano.joinevent.network.response

data class Currency(
    val back: Int,
    val win: Int
)
