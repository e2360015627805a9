/*
 * Mirrors CommonResponse and LoginCommonResponse: an error code, a message and a result string.
 */
package com.wellano.joinevent.network.response

data class LoginResponse(
    var error: Int,
    var errorMsg: String,
    var result: String
)
