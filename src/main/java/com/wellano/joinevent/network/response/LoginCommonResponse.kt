/*
 * Has the same three fields as CommonResponse: error code, message, result.
 */
package com.wellano.joinevent.network.response

data class LoginCommonResponse(
    var error: Int,
    var errorMsg: String,
    var result: String
)
