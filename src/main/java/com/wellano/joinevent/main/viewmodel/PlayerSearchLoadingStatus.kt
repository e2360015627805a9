/*
 * Pairs an integer progress code with an optional PlayerSearchResult; codes 0 to 4 match the other
 * status holders, and 5 marks LOADING_PRECHECK_LOADING.
 */
package com.wellano.joinevent.main.viewmodel

import com.wellano.joinevent.network.response.PlayerSearchResult

class PlayerSearchLoadingStatus (
    var loadingStatus: Int = 0,
    var playerSearchResult: PlayerSearchResult? = null
) {
    companion object {
        const val LOADING_PENDING = 0
        const val LOADING_LOADING = 1
        const val LOADING_FINISH_SUCCESS = 2
        const val LOADING_FINISH_FAIL = 3
        const val LOADING_NETWORKNOTCONNECT = 4
        const val LOADING_PRECHECK_LOADING = 5
    }
}
