/*
 * Loads the reward list from the stored login result, tracks how many of each reward the player
 * picks, totals them, and sends the picks to the server. Progress is reported through
 * loadingStatus. initial() must run before addReward or playerDoing, because it assigns
 * rewardDatas. playerkey must be set before playerDoing. preCheckResponse must be set before
 * remainCurrency is read. rewardDatas holds the same Reward objects that are posted to _rewards,
 * so counts changed on one show in the other.
 */
package com.wellano.joinevent.main.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.wellano.baselibrary.utils.NetWorkUtils
import com.wellano.joinevent.data.storage.sharepreference.JoinEventSharePreference
import com.wellano.joinevent.network.api.JoinEventRepository
import com.wellano.joinevent.network.entity.Reward
import com.wellano.joinevent.network.request.PlayerDoingRequest
import com.wellano.joinevent.network.response.Player
import com.wellano.joinevent.network.response.PlayerPreCheckResponse
import com.wellano.joinevent.network.response.SearchResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RewardListFragmentViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Assigned from outside or by playerDoing's callbacks; remainCurrency reads it, so reading it
     * before any assignment throws.
     */
    lateinit var preCheckResponse: PlayerPreCheckResponse
    lateinit var playerkey: String
    lateinit var rewardDatas: List<Reward>
    /**
     * Recomputed by caculateTotal: totalCount sums the picked counts and totalPrice sums each
     * count times its cost.
     */
    var totalCount = 0
    var totalPrice = 0

    private var _loadingStatus = MutableLiveData<LoadingStatus>()
    var loadingStatus: LiveData<LoadingStatus> = _loadingStatus

    private val _rewards  = MutableLiveData<List<Reward>>()
    var rewards: LiveData<List<Reward>> = _rewards

    var currencyName = ""

    private val _selectdRewards = MutableLiveData<List<Reward>>()

    /**
     * Posts PENDING on every call but loads rewards only while rewards has no value yet.
     */
    fun initial() {
        _loadingStatus.postValue(LoadingStatus(LoadingStatus.LOADING_PENDING))

        if (rewards.value != null) {
            return
        }

        // Posts an empty list first, so the list still gets a value when no reward function
        // exists, though rewardDatas then stays unassigned.
        _rewards.postValue(listOf())

        var loginResult = JoinEventSharePreference.getLoginResult(getApplication())

        // If several functions have type reward, the last one sets both the posted list and
        // rewardDatas.
        loginResult?.functions?.forEach {
            if (it.type == "reward") {
                _rewards.postValue(it.reward)
                rewardDatas = it.reward
            }
        }
        // Reread with !!, so a missing login result throws here even though the loop above allowed
        // null.
        loginResult = JoinEventSharePreference.getLoginResult(getApplication())!!

        // The first value of the currency map becomes the display name; an empty map throws.
        currencyName = loginResult.basicSetting.currency.values.toTypedArray()[0]
    }

    /**
     * Increments without an upper limit; position must be a valid index into rewardDatas.
     */
    fun addReward(position: Int) {
        rewardDatas[position].currentPickedCount ++
        _rewards.postValue(rewardDatas)
    }

    fun setRewards(rewardList: List<Reward>?) {
        _rewards.postValue(rewardList)
    }

    /**
     * Does nothing while rewards has no value. Each cost must parse as an Int, e.g. two picks at
     * "30" and one at "50" give totalCount 3 and totalPrice 110.
     */
    fun caculateTotal() {
        rewards.value?.let {
            totalCount = 0
            totalPrice = 0
            it.forEach {
                totalCount += it.currentPickedCount
                totalPrice += it.currentPickedCount * Integer.parseInt(it.cost)
            }
        }
    }

    /**
     * Keeps list order; empty when rewards has no value.
     */
    fun getPickedRewards(): List<Reward> {
        val selectedReward = mutableListOf<Reward>()
        rewards.value?.forEach {
            if (it.currentPickedCount > 0) {
                selectedReward.add(it)
            }
        }
        return selectedReward
    }

    /**
     * Reads the balance in preCheckResponse under the first currency key from the login settings
     * and parses it as Int.
     */
    val remainCurrency: Int get() {
        var loginResult = JoinEventSharePreference.getLoginResult(getApplication())!!
        val currencyKey = loginResult.basicSetting.currency.keys.toTypedArray()[0]
        return Integer.parseInt(preCheckResponse.currency.getValue(currencyKey))
    }

    fun playerDoing() {
        CoroutineScope(Dispatchers.IO).launch {
            val networkAvailable = NetWorkUtils.isNetWorkAvailable(getApplication())
            if (networkAvailable) {
                // Set synchronously on Main, so observers see LOADING before the request starts.
                withContext(Dispatchers.Main) { _loadingStatus.value = LoadingStatus(LoadingStatus.LOADING_LOADING) }

                // The linked map keeps the rewardDatas order; a reward with key "a" picked twice
                // is sent as "a" to "2", and unpicked rewards are left out.
                val convertRewardMap = linkedMapOf<String, String>()
                rewardDatas.forEach {
                    if (it.currentPickedCount > 0) {
                        convertRewardMap.put(it.key, it.currentPickedCount.toString())
                    }
                }

                // Both callbacks store the response before posting, so remainCurrency reflects the
                // latest reply; a failure wraps msg and msgsmall in a SearchResult with an empty
                // Player.
                JoinEventRepository(getApplication()).playerDoing(
                    context = getApplication(),
                    playerDoingRequest = PlayerDoingRequest(
                        key = JoinEventSharePreference.getCurrentFunctionKey(
                            getApplication()
                        )!!,
                        player = playerkey,
                        mission_suceess = "1",
                        reward = convertRewardMap
                    ),
                    success = {
                        preCheckResponse = it
                        _loadingStatus.postValue(LoadingStatus(LoadingStatus.LOADING_FINISH_SUCCESS, null))
                    },
                    fail = {
                        preCheckResponse = it
                        _loadingStatus.postValue(
                            LoadingStatus(
                                LoadingStatus.LOADING_FINISH_FAIL,
                                SearchResult(preCheckResponse.msg, preCheckResponse.msgsmall, Player("", ""), 0)
                            )
                        )
                    }
                )

            } else {
                // No request is sent; only this status is posted.
                _loadingStatus.postValue(LoadingStatus(LoadingStatus.LOADING_NETWORKNOTCONNECT, null))
            }
        }
    }
}
