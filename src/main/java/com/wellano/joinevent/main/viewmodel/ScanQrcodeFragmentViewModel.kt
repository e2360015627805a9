/*
 * Backs a QR-scanning screen: each public action runs a gate check, a reward claim, a player
 * search or a precheck and reports its progress through its own LiveData status stream. Each
 * action launches a coroutine on Dispatchers.IO and first checks the network. If the network is
 * up, it sets a loading state on the main thread, builds a request and hands it to a freshly
 * created JoinEventRepository, whose success and fail callbacks post the outcome. The fields
 * playerkey and preCheckResponse are shared by these calls, and playerSearchOld chains into
 * precheck, so both calls report through loadingStatus.
 */
package com.wellano.joinevent.main.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.wellano.baselibrary.utils.NetWorkUtils
import com.wellano.joinevent.data.storage.sharepreference.JoinEventSharePreference
import com.wellano.joinevent.network.api.JoinEventRepository
import com.wellano.joinevent.network.request.GateRequest
import com.wellano.joinevent.network.request.PlayerPrecheckRequest
import com.wellano.joinevent.network.request.PlayerSearchRequest
import com.wellano.joinevent.network.request.RewardRequest
import com.wellano.joinevent.network.request.SearchKeywordRequest
import com.wellano.joinevent.network.response.Player
import com.wellano.joinevent.network.response.PlayerPreCheckResponse
import com.wellano.joinevent.network.response.PlayerSearchResult
import com.wellano.joinevent.network.response.SearchResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each status stream pairs a state code with an optional payload, so an observer can tell loading,
 * success, failure and no network apart and read the server reply in the same object.
 */
class ScanQrcodeFragmentViewModel(application: Application) : AndroidViewModel(application) {
    private val _scanType = MutableLiveData<ScanType>()
    /**
     * Only scanDisplay writes this stream.
     */
    var scanType: LiveData<ScanType> = _scanType

    private val _loadingStatus = MutableLiveData<LoadingStatus>()
    /**
     * Both playerSearchOld and precheck write this stream, which is why it has a separate
     * PRECHECK_LOADING state between the search and the final result.
     */
    var loadingStatus: LiveData<LoadingStatus> = _loadingStatus

    private val _playerSearchLoadingStatus = MutableLiveData<PlayerSearchLoadingStatus>()
    var playerSearchLoadingStatus: LiveData<PlayerSearchLoadingStatus> =
        _playerSearchLoadingStatus

    private val _gateLoadingStatus = MutableLiveData<GateLoadingStatus>()
    var gateLoadingStatus: LiveData<GateLoadingStatus> =
        _gateLoadingStatus

    private val _rewardLoadingStatus = MutableLiveData<RewardLoadingStatus>()
    var rewardLoadingStatus: LiveData<RewardLoadingStatus> =
        _rewardLoadingStatus


    /**
     * Set synchronously by gateCheck and precheck, but by playerSearch and playerSearchOld only
     * when their request succeeds; reading it before any of these has set it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var playerkey: String
    /**
     * Only precheck's callbacks write this field, on success and on failure alike, so it holds the
     * last reply of either kind.
     */
    lateinit var preCheckResponse: PlayerPreCheckResponse


    fun rewardExcute(functionkey: String, number: String) {
        CoroutineScope(Dispatchers.IO).launch {
            val context = getApplication<Application>()
            if (NetWorkUtils.isNetWorkAvailable(context)) {
                // 1 is delivered on the main thread before the request goes out; the reply is
                // posted from the IO thread, so observers always see 1 before 2 or 3.
                withContext(Dispatchers.Main) { _rewardLoadingStatus.value = RewardLoadingStatus(RewardLoadingStatus.LOADING_LOADING, null) }

                val repository = JoinEventRepository(getApplication())
                // The functionkey and a constant 1 form the body, while number is passed to the
                // repository as a separate argument.
                val params = RewardRequest(functionkey,1)
                repository.rewardExcute(
                    context,
                    number,
                    params,
                    success = {
                        _rewardLoadingStatus.postValue(RewardLoadingStatus(RewardLoadingStatus.LOADING_FINISH_SUCCESS, it))
                    },
                    fail = {
                        _rewardLoadingStatus.postValue(RewardLoadingStatus(RewardLoadingStatus.LOADING_FINISH_FAIL, it))
                    })
            } else {
                // With no network, no LOADING state is posted first; observers go straight to the
                // not-connected state.
                _rewardLoadingStatus.postValue(RewardLoadingStatus(RewardLoadingStatus.LOADING_NETWORKNOTCONNECT, null))
            }
        }
    }

    fun gateCheck(functionkey: String, player: String) {
        // Stored before the network check, so playerkey changes even when the call ends as
        // not-connected.
        playerkey = player
        // All four optional fields start null, and exactly one of players or tags is filled below.
        val params = GateRequest(functionkey, null, null, null, null)

        // An "AS" prefix marks a player key, anything else is a tag
        when (player.take(2)) {
            "AS" -> {
                // For example, "AS1024" is sent as players.
                params.players = player
            }
            else -> {
                // take(2) returns the whole string when it is shorter than two characters, so "A"
                // or an empty key ends up in tags.
                params.tags = player
            }
        }

        CoroutineScope(Dispatchers.IO).launch {
            val context = getApplication<Application>()
            if (NetWorkUtils.isNetWorkAvailable(context)) {
                withContext(Dispatchers.Main) { _gateLoadingStatus.value = GateLoadingStatus(GateLoadingStatus.LOADING_LOADING, null) }

                val repository = JoinEventRepository(getApplication())
                // The repository's reply is posted as the payload in both branches, so observers
                // get the server message on failure too.
                repository.gateMnage(
                    context,
                    params,
                    success = {
                        _gateLoadingStatus.postValue(GateLoadingStatus(GateLoadingStatus.LOADING_FINISH_SUCCESS, it))
                    },
                    fail = {
                        _gateLoadingStatus.postValue(GateLoadingStatus(GateLoadingStatus.LOADING_FINISH_FAIL, it))
                    })
            } else {
                _gateLoadingStatus.postValue(GateLoadingStatus(GateLoadingStatus.LOADING_NETWORKNOTCONNECT, null))
            }
        }
    }

    /**
     * Unlike gateCheck, the key and the ticket info are saved only on success, and before the
     * status is posted, so an observer reacting to success already finds playerkey and the stored
     * ticket updated.
     */
    fun playerSearch(key: String) {
        CoroutineScope(Dispatchers.IO).launch {
            val context = getApplication<Application>()
            if (NetWorkUtils.isNetWorkAvailable(context)) {
                withContext(Dispatchers.Main) { _playerSearchLoadingStatus.value =
                    PlayerSearchLoadingStatus(
                        PlayerSearchLoadingStatus.LOADING_LOADING,
                        null
                    )
                }

                val repository = JoinEventRepository(getApplication())
                val params = PlayerSearchRequest(key)
                repository.playerSearch(
                    context,
                    params,
                    success = {
                        playerkey = key
                        JoinEventSharePreference.setTicketInfo(context, it);
                        _playerSearchLoadingStatus.postValue(
                            PlayerSearchLoadingStatus(
                                PlayerSearchLoadingStatus.LOADING_FINISH_SUCCESS,
                                it
                            )
                        )
                    },
                    fail = {
                        _playerSearchLoadingStatus.postValue(
                            PlayerSearchLoadingStatus(
                                PlayerSearchLoadingStatus.LOADING_FINISH_FAIL,
                                it
                            )
                        )
                    })
            } else {
                _playerSearchLoadingStatus.postValue(PlayerSearchLoadingStatus(PlayerSearchLoadingStatus.LOADING_NETWORKNOTCONNECT, null))
            }
        }
    }

    /**
     * A successful search posts nothing itself; it stores the returned player's pkey and starts
     * precheck, so observers see LOADING, then PRECHECK_LOADING, then the precheck's outcome. Only
     * a failed search ends the sequence here with LOADING_FINISH_FAIL.
     */
    fun playerSearchOld(key: String, keyword: String) {
        CoroutineScope(Dispatchers.IO).launch {
            val context = getApplication<Application>()
            if (NetWorkUtils.isNetWorkAvailable(context)) {
                withContext(Dispatchers.Main) { _loadingStatus.value = LoadingStatus(LoadingStatus.LOADING_LOADING, null) }

                val repository = JoinEventRepository(getApplication())
                val params = SearchKeywordRequest(key, keyword)
                repository.playerSearch(
                    context,
                    params,
                    success = {
                        playerkey = it.player.pkey
                        precheck(it.player.pkey)
                    },
                    fail = {
                        _loadingStatus.postValue(LoadingStatus(LoadingStatus.LOADING_FINISH_FAIL, it))
                    })
            } else {
                _loadingStatus.postValue(LoadingStatus(LoadingStatus.LOADING_NETWORKNOTCONNECT, null))
            }
        }
    }

    /**
     * Requires a current function key in JoinEventSharePreference, because the !! below throws if
     * none is stored.
     */
    fun precheck(player: String) {
        playerkey = player
        CoroutineScope(Dispatchers.IO).launch {
            val context = getApplication<Application>()
            if (NetWorkUtils.isNetWorkAvailable(context)) {
                // This separate state lets the screen tell a chained precheck from the search that
                // started it.
                withContext(Dispatchers.Main) { _loadingStatus.value = LoadingStatus(LoadingStatus.LOADING_PRECHECK_LOADING, null) }

                val repository = JoinEventRepository(getApplication())
                // The third field is the string "1", not a number as in RewardRequest.
                val params = PlayerPrecheckRequest(
                    JoinEventSharePreference.getCurrentFunctionKey(context)!!,
                    player,
                    "1"
                )
                // A success posts a null payload, so observers must read preCheckResponse for the
                // details. A failure copies msg and msgsmall into a SearchResult with an empty
                // Player and 0, so the message travels in the same payload type that
                // playerSearchOld's failure uses.
                repository.playerPrecheck(
                    context,
                    params,
                    success = {
                        preCheckResponse = it
                        _loadingStatus.postValue(LoadingStatus(LoadingStatus.LOADING_FINISH_SUCCESS, null))
                    },
                    fail = {
                        preCheckResponse = it
                        _loadingStatus.postValue(
                            LoadingStatus(
                                LoadingStatus.LOADING_FINISH_FAIL, SearchResult(
                                    preCheckResponse.msg, preCheckResponse.msgsmall, Player("", ""), 0
                                )
                            )
                        )
                    })
            } else {
                _loadingStatus.postValue(LoadingStatus(LoadingStatus.LOADING_NETWORKNOTCONNECT, null))
            }
        }
    }

    fun scanDisplay(type: Int){
        // postValue is safe to call from any thread, but if several values are posted before the
        // main thread runs, observers see only the last.
        _scanType.postValue(ScanType(type))
    }

    /**
     * Picks one of three callbacks from the entry for key in fun_status. A null or empty map, or a
     * missing or empty list, calls gotoReward. If the first entry has no receiveTime, rewarding is
     * called; if it has one, such as a stored timestamp, rewarded is called.
     */
    fun checkReward(
        key: String,
        playerSearchResult: PlayerSearchResult,
        gotoReward: () -> Unit,
        rewarding: () -> Unit,
        rewarded: () -> Unit
    ) {
        if (playerSearchResult.fun_status.isNullOrEmpty()) {
            gotoReward()
            return;
        }
        // The !! cannot fail here, because the null case has already returned above.
        val function = playerSearchResult.fun_status!![key]
        if (function == null || function.isEmpty()) {
            gotoReward()
            return
        }else{
            // Only the first entry of the list is consulted; any later entries do not affect the
            // outcome.
            val receiveTime = function[0].receiveTime
            if (receiveTime == null || receiveTime.isEmpty()) {
                rewarding()
                return
            }else{
              rewarded()
            }
        }
    }
}
