/*
 * Holds three mutable integers and implements Serializable so instances can go through Java
 * serialization.
 */
package com.wellano.joinevent.network.response

import java.io.Serializable

data class RewardStatusObject (
    var all_player_get: Int,

    var getable: Int,

    var my_get: Int
) : Serializable
