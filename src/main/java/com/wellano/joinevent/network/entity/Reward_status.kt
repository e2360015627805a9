/*
 * Pairs a number with a receive time, both kept as strings.
 */
package com.wellano.joinevent.network.entity

data class Reward_status(
    val number: String,
    val receiveTime: String
)
