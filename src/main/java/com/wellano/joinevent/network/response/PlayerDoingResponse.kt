/*
 * Carries the currency and rewardStatus maps with status text; Java serialization of it also
 * writes RewardStatusObject values, so those must be Serializable.
 */
package com.wellano.joinevent.network.response

import java.io.Serializable
import java.util.LinkedHashMap

data class PlayerDoingResponse(
    var currency: LinkedHashMap<String, String>,
    var msg: String,
    var msgsmall: String,
    var rewardStatus: LinkedHashMap<String, RewardStatusObject>,
    var success: Int
): Serializable
