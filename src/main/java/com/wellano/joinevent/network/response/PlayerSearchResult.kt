/*
 * Holds a player search reply: activity, info, function list, token, two message strings and an
 * integer success value.
 */
package com.wellano.joinevent.network.response

import com.wellano.joinevent.network.entity.Activity
import com.wellano.joinevent.network.entity.Functions
import com.wellano.joinevent.network.entity.Info
import com.wellano.joinevent.network.entity.Reward_status

import java.util.LinkedHashMap

data class PlayerSearchResult(
    val activity: Activity,
    val functions: List<Functions>,
    val fun_status: LinkedHashMap<String, List<Reward_status>>?,
    val info: Info,
    val msg: String,
    val msgsmall: String,
    val success: Int,
    val token: String
)
