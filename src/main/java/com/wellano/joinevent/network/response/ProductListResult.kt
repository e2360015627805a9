/*
 * Holds a reply with two message strings, an integer success value and a list of Products.
 */
package com.wellano.joinevent.network.response

import com.wellano.joinevent.network.entity.Products

data class ProductListResult(
    val msg: String,
    val msgsmall: String,
    val success: Int,
    val products: List<Products>
)
