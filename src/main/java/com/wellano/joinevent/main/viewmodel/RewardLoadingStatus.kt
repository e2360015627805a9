/*
 * Pairs an Int loading state, one of the companion constants, with an optional CommonResult; both
 * fields are mutable and default to pending and null.
 */
package com.wellano.joinevent.main.viewmodel

import com.wellano.joinevent.network.response.CommonResult

class RewardLoadingStatus constructor(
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
