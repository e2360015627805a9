/*
 * Pairs a pkey with an email; both are read-only and non-null.
 */
package com.wellano.joinevent.network.response

data class Player(
    val pkey: String,
    val email: String,
)
