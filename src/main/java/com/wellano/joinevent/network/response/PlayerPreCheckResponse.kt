package com.wellano.joinevent.network.response

import java.io.Serializable
import java.util.LinkedHashMap

/**
 * Java serialization also writes rewardStatus, so RewardStatusObject is Serializable too.
 */
data class PlayerPreCheckResponse(
    var currency: LinkedHashMap<String, String>,
    var msg: String,
    var msgsmall: String,
    var rewardStatus: LinkedHashMap<String, RewardStatusObject>,
    var success: Int
): Serializable
