/*
 * Bundles a Currency and a RewardStatus with messages and an integer success value.
 */
package com.wellano.joinevent.network.response

data class DoingResult(
    val currency: Currency,
    val msg: String,
    val msgsmall: String,
    val rewardStatus: RewardStatus,
    val success: Int
)
