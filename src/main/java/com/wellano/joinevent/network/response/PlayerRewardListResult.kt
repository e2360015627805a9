/*
 * Holds a reply with two message strings, a list of Reward entries and an integer success value.
 */
package com.wellano.joinevent.network.response

import com.wellano.joinevent.network.entity.Reward

data class PlayerRewardListResult(
    val msg: String,
    val msgsmall: String,
    val rewards: List<Reward>,
    val success: Int
)
