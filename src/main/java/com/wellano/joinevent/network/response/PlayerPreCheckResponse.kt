package com.wellano.joinevent.network.response

import java.io.Serializable
import java.util.LinkedHashMap

/**
 * Java serialization also needs RewardStatusObject to be Serializable, or writing this fails.
 */
data class PlayerPreCheckResponse(
    var currency: LinkedHashMap<String, String>,
    var msg: String,
    var msgsmall: String,
    var rewardStatus: LinkedHashMap<String, RewardStatusObject>,
    var success: Int
): Serializable
