/*
 * Booking outcome with status text; only number may be null.
 */
package com.wellano.joinevent.network.response

data class PlayerRewardBookingResult(
    val msg: String,
    val msgsmall: String,
    val success: Int,
    val number: String?
)
