/*
 * Holds an integer error code, an error message and a result string.
 */
package com.wellano.joinevent.network.response

data class CommonResponse(
    var error: Int,
    var errorMsg: String,
    var result: String
)
