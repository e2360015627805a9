/*
 * Describes a product with cost, limit and remaining stock held as strings; currentPickedCount
 * defaults to 0, so callers may omit it.
 */
package com.wellano.joinevent.network.entity

data class Products(
    var remain: String,
    var limit: String,
    var cost: String,
    var currency: String,
    var img: String,
    var aes: String,
    var key: String,
    var loyalty_id: String,
    var loyalty_points: String,
    var name: String,
    var type: String,
    var currentPickedCount: Int = 0
)
