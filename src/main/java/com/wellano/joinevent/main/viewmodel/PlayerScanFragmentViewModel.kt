/*
 * Runs a player search on an IO coroutine and reports its progress through one LiveData of nested
 * LoadingStatus values. playerSearch checks connectivity, emits LOADING, then calls
 * JoinEventRepository. On success it saves the result and the player through
 * JoinEventSharePreference before emitting SUCCESS with the result, and on failure it emits FAIL.
 */
package com.wellano.joinevent.main.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.wellano.baselibrary.utils.NetWorkUtils
import com.wellano.joinevent.data.storage.sharepreference.JoinEventSharePreference
import com.wellano.joinevent.network.api.JoinEventRepository
import com.wellano.joinevent.network.request.PlayerSearchRequest
import com.wellano.joinevent.network.response.PlayerSearchResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlayerScanFragmentViewModel (application: Application) : AndroidViewModel(application) {

    /**
     * Its codes 0 to 4 match the package-level holders but lack the precheck code, and
     * LoadingStatus inside this class means this nested type.
     */
    class LoadingStatus (
        var loadingStatus: Int = 0,
        var playerSearchResult: PlayerSearchResult? = null
    ) {
        companion object {
            const val LOADING_PENDING = 0
            const val LOADING_LOADING = 1
            const val LOADING_FINISH_SUCCESS = 2
            const val LOADING_FINISH_FAIL = 3
            const val LOADING_NETWORKNOTCONNECT = 4
        }
    }

    /**
     * Written only in this class, while the UI observes loadingStatus.
     */
    private val _loadingStatus = MutableLiveData<LoadingStatus>()
    var loadingStatus: LiveData<LoadingStatus> = _loadingStatus

    fun playerSearch(player: String) {
        // Runs on an IO thread; LOADING is delivered on the main thread before the request, the
        // replies use postValue.
        CoroutineScope(Dispatchers.IO).launch {
            if (NetWorkUtils.isNetWorkAvailable(getApplication())) {
                withContext(Dispatchers.Main) { _loadingStatus.value = LoadingStatus(LoadingStatus.LOADING_LOADING) }
                val repository = JoinEventRepository(getApplication())
                repository.playerSearch(getApplication(), PlayerSearchRequest(player), {
                    loadingSuccess(it)
                    // Ticket info is saved before the player, and both are saved before SUCCESS is
                    // posted.
                    JoinEventSharePreference.setPlayer(
                        getApplication(),
                        player
                    )
                    _loadingStatus.postValue(LoadingStatus(LoadingStatus.LOADING_FINISH_SUCCESS, it))
                }, {
                    _loadingStatus.postValue(LoadingStatus(LoadingStatus.LOADING_FINISH_FAIL, it))
                })
            } else {
                // Offline, no request is made and the status carries no result.
                _loadingStatus.postValue(LoadingStatus(LoadingStatus.LOADING_NETWORKNOTCONNECT))
            }
        }
    }

    /**
     * Saves the whole search result via setTicketInfo, and the success callback calls it first.
     */
    fun loadingSuccess(playerSearchResult: PlayerSearchResult){
        JoinEventSharePreference.setTicketInfo(getApplication(), playerSearchResult)
    }
}
