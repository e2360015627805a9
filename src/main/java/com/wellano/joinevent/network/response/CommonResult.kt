/*
 * Holds an integer success value with a full and a short message.
 */
package com.wellano.joinevent.network.response

data class CommonResult(
    val msg: String,
    val msgsmall: String,
    val success: Int
)
