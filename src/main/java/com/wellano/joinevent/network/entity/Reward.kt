/*
 * Holds one reward record, mostly as strings, and is Serializable so instances can go through Java
 * serialization.
 */
package com.wellano.joinevent.network.entity

import java.io.Serializable

/**
 * isSelected and currentPickedCount default to false and 0, so constructors may omit them.
 */
data class Reward(
    var amount: String,
    var amount_per_player: String,
    var cost: String,
    var currency: String,
    var img: String,
    var key: String,
    val aes: String,
    var loyalty_id: String,
    var loyalty_points: String,
    var name: String,
    var type: String,
    var remain: Int,
    var isSelected: Boolean = false,
    var currentPickedCount: Int = 0
) : Serializable
