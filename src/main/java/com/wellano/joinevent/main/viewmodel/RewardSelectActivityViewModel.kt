/*
 * Tracks the reward-selection screen's network calls and checks what the player can afford. Each
 * of the three request methods checks connectivity, sets a LOADING status on the main thread,
 * calls a new JoinEventRepository with success and failure callbacks, and posts the outcome to its
 * own LiveData. With no network, each posts NETWORKNOTCONNECT and makes no repository call. The
 * two cost checks add up the costs of the selected rewards and compare them with the player's
 * balance in the currency of the first reward of the given Functions.
 */
package com.wellano.joinevent.main.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.wellano.baselibrary.utils.NetWorkUtils
import com.wellano.joinevent.data.storage.sharepreference.JoinEventSharePreference
import com.wellano.joinevent.network.api.JoinEventRepository
import com.wellano.joinevent.network.entity.Functions
import com.wellano.joinevent.network.entity.Reward
import com.wellano.joinevent.network.request.RewardBookingRequest
import com.wellano.joinevent.network.request.RewardListRequest
import com.wellano.joinevent.network.request.RewardRequest
import com.wellano.joinevent.network.response.PlayerRewardBookingResult
import com.wellano.joinevent.network.response.PlayerRewardListResult
import com.wellano.joinevent.network.response.PlayerSearchResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RewardSelectActivityViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Each private MutableLiveData is written only inside this class; the view observes it through
     * the read-only LiveData field below it.
     */
    private var _loadingStatus = MutableLiveData<LoadingStatus>()
    var loadingStatus: LiveData<LoadingStatus> = _loadingStatus

    private var _bookingLoadingStatus = MutableLiveData<BookingLoadingStatus>()
    var bookingLoadingStatus: LiveData<BookingLoadingStatus> = _bookingLoadingStatus

    private var _rewardLoadingStatus = MutableLiveData<RewardLoadingStatus>()
    var rewardLoadingStatus: LiveData<RewardLoadingStatus> = _rewardLoadingStatus

    //獲取會員點數
    fun getPlayerRewardList(aeskey: String) {
        // The connectivity check and the repository call run on the IO dispatcher.
        CoroutineScope(Dispatchers.IO).launch {
            if (NetWorkUtils.isNetWorkAvailable(getApplication())){
                // This is set synchronously on the main thread before the request starts, so
                // observers always see LOADING before any result that postValue delivers later.
                withContext(Dispatchers.Main) { _loadingStatus.value = LoadingStatus(LoadingStatus.LOADING_LOADING, null) }
                JoinEventRepository(getApplication()).getRewardList(getApplication(), RewardListRequest(aeskey),{ playerRewardListResult->
                    JoinEventSharePreference.setRewardList(getApplication(), playerRewardListResult)
                    _loadingStatus.postValue(LoadingStatus(LoadingStatus.LOADING_FINISH_SUCCESS, playerRewardListResult))
                },{ error->
                    _loadingStatus.postValue(LoadingStatus(LoadingStatus.LOADING_FINISH_FAIL, error))
                })
            } else{
                // The NETWORKNOTCONNECT status carries no payload, so observers get null as the
                // result.
                _loadingStatus.postValue(LoadingStatus(LoadingStatus.LOADING_NETWORKNOTCONNECT, null))
            }

        }
    }
    //會員兌換
    fun getPlayerRewardBooking(rewardBookingRequest: RewardBookingRequest){
        CoroutineScope(Dispatchers.IO).launch {
            if (NetWorkUtils.isNetWorkAvailable(getApplication())){
                // Same sequence as the reward list request, but the booking result is only posted
                // and never stored.
                withContext(Dispatchers.Main) { _bookingLoadingStatus.value = BookingLoadingStatus(BookingLoadingStatus.LOADING_LOADING, null) }
                JoinEventRepository(getApplication()).getRewardBooking(getApplication(), rewardBookingRequest,{ playerRewardBookingResult->
                    _bookingLoadingStatus.postValue(BookingLoadingStatus(BookingLoadingStatus.LOADING_FINISH_SUCCESS, playerRewardBookingResult))
                },{ error->
                    _bookingLoadingStatus.postValue(BookingLoadingStatus(BookingLoadingStatus.LOADING_FINISH_FAIL, error))
                })
            } else{
                _bookingLoadingStatus.postValue(BookingLoadingStatus(BookingLoadingStatus.LOADING_NETWORKNOTCONNECT, null))
            }

        }
    }
    //會員兌換
    fun rewardExcute(functionkey: String, number: String?){
        CoroutineScope(Dispatchers.IO).launch {
            if (NetWorkUtils.isNetWorkAvailable(getApplication())){
                withContext(Dispatchers.Main) { _rewardLoadingStatus.value = RewardLoadingStatus(RewardLoadingStatus.LOADING_LOADING, null) }
                // Number must not be null; the !! throws a NullPointerException inside the
                // launched coroutine, and then no completion status is posted. The request always
                // asks for a quantity of 1.
                JoinEventRepository(getApplication()).rewardExcute(getApplication(), number!!, RewardRequest(functionkey, 1),{ commonResult->
                    _rewardLoadingStatus.postValue(RewardLoadingStatus(RewardLoadingStatus.LOADING_FINISH_SUCCESS, commonResult))
                },{ error->
                    _rewardLoadingStatus.postValue(RewardLoadingStatus(RewardLoadingStatus.LOADING_FINISH_FAIL, error))
                })
            } else{
                _rewardLoadingStatus.postValue(RewardLoadingStatus(RewardLoadingStatus.LOADING_NETWORKNOTCONNECT, null))
            }

        }
    }

    /* Whether the player's currency covers the selected rewards plus currentData */
    fun countReward(playerSearchResult: PlayerSearchResult, function: Functions, currentData: Reward, datas: ArrayList<Reward>): Boolean{
        // The balance is read only from the currency key of the first reward in function.reward. A
        // missing entry counts as "0", and a non-numeric value makes toInt throw.
        val playerCurrencyQty = playerSearchResult.info.currency?.get(function.reward[0].currency) ?:"0"
        var totalCostQty = 0
        datas.forEach {
            if (it.isSelected){
                totalCostQty += it.cost.toInt()
            }
        }
        // The cost of currentData is added on top of the selected ones. For example, a balance of
        // 100 with selected costs of 30 and 40 returns true for a currentData cost of 20 (100 >=
        // 90), but false for 40 (100 >= 110).
        return playerCurrencyQty.toInt() >= currentData.cost.toInt()+totalCostQty
    }
    /* Whether the selected rewards use up exactly the player's currency */
    fun checkCount(playerSearchResult: PlayerSearchResult, function: Functions, datas: ArrayList<Reward>): Boolean{
        val playerCurrencyQty = playerSearchResult.info.currency[function.reward[0].currency] ?:"0"
        var totalCostQty = 0
        datas.forEach {
            if (it.isSelected){
                totalCostQty += it.cost.toInt()
            }
        }
        // This needs an exact match. A balance of 100 with selections totalling 70 returns false,
        // and a total of 100 returns true.
        return playerCurrencyQty.toInt() == totalCostQty
    }
    /* Loading Status*/
    class LoadingStatus(var loadingStatus: Int = LOADING_PENDING, var playerRewardListResult: PlayerRewardListResult? = null){
        /**
         * The status codes run from 0 to 4, and the view is expected to compare against these
         * constants.
         */
        companion object{
            const val LOADING_PENDING = 0
            const val LOADING_LOADING = 1
            const val LOADING_FINISH_SUCCESS = 2
            const val LOADING_FINISH_FAIL = 3
            const val LOADING_NETWORKNOTCONNECT = 4
        }
    }

    /**
     * Uses the same status codes as LoadingStatus, but carries a PlayerRewardBookingResult for the
     * booking call.
     */
    class BookingLoadingStatus(var loadingStatus: Int = LOADING_PENDING, var playerRewardBookingResult: PlayerRewardBookingResult? = null){
        companion object{
            const val LOADING_PENDING = 0
            const val LOADING_LOADING = 1
            const val LOADING_FINISH_SUCCESS = 2
            const val LOADING_FINISH_FAIL = 3
            const val LOADING_NETWORKNOTCONNECT = 4
        }
    }
}
