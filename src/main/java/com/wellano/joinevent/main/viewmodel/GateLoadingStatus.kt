/*
 * Holds a progress code and an optional CommonResult; the code defaults to 0, which is
 * LOADING_PENDING, and the constants run from 0 to 4.
 */
package com.wellano.joinevent.main.viewmodel

import com.wellano.joinevent.network.response.CommonResult

class GateLoadingStatus (
    var loadingStatus: Int = 0,
    var commonResult: CommonResult? = null
) {
    companion object {
        const val LOADING_PENDING = 0
        const val LOADING_LOADING = 1
        const val LOADING_FINISH_SUCCESS = 2
        const val LOADING_FINISH_FAIL = 3
        const val LOADING_NETWORKNOTCONNECT = 4
    }
}
