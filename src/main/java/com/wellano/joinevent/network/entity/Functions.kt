package com.wellano.joinevent.network.entity

import java.io.Serializable

/**
 * Java serialization also writes the reward, rewards and products lists, so their elements,
 * Reward, are Serializable too.
 */
data class Functions(
    var fid: String,
    var key: String,
    var type: String,
    var name: String,
    var reward: List<Reward>,
    var rewards: List<Reward>,
    var products: List<Reward>,
    var functionKey: String
) : Serializable {
    companion object {
        const val FUNCTIONKEY_CHECKIN = "checkin"
        const val FUNCTIONKEY_ENTRANCE = "entrance"
        const val FUNCTIONKEY_EXIT = "exits"
        const val FUNCTIONKEY_REWARD = "reward"
        const val FUNCTIONKEY_POINTS = "points"
        const val FUNCTIONKEY_SALE = "sale"
        const val FUNCTIONKEY_EXCHANGE = "exchange"
        const val FUNCTIONKEY_LOTTERY = "lottery"
        const val FUNCTIONKEY_PAIR = "pair"
    }
}
