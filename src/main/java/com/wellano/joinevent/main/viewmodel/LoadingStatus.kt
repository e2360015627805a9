/*
 * Pairs an integer progress code with an optional SearchResult, using the same codes 0 to 4 as
 * GateLoadingStatus plus 5 for LOADING_PRECHECK_LOADING.
 */
package com.wellano.joinevent.main.viewmodel

import com.wellano.joinevent.network.response.SearchResult

class LoadingStatus (
    var loadingStatus: Int = 0,
    var searchResult: SearchResult? = null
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
