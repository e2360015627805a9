/*
 * Holds the state of a sales screen: per-exhibitor product lists with picked counts, running
 * totals, and LiveData status streams for loading products and for checkout. getProducts fetches a
 * list and reports it through loadingStatus, and setProducts stores a list under its exhibitor.
 * addProducts raises picked counts, caculateTotal sums them, and checkout sends the picked items
 * for currentExhibitors. rewardDatas is the working selection, and the same instance is posted to
 * _rewards on every change. initial must have posted a value before caculateTotal runs, because
 * caculateTotal dereferences rewards.value with !!.
 */
package com.wellano.joinevent.main.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.wellano.baselibrary.utils.NetWorkUtils
import com.wellano.joinevent.data.storage.sharepreference.JoinEventSharePreference
import com.wellano.joinevent.network.api.JoinEventRepository
import com.wellano.joinevent.network.entity.Products
import com.wellano.joinevent.network.request.CheckoutRequest
import com.wellano.joinevent.network.request.ProductsRequest
import com.wellano.joinevent.network.response.CommonResult
import com.wellano.joinevent.network.response.ProductListResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SalesFragmentViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Checkout progress; observers read loadingStatus and commonResult from each posted
     * CheckoutLoadingStatus.
     */
    var _checkoutLoadingStatus: MutableLiveData<CheckoutLoadingStatus> = MutableLiveData()
    var checkoutLoadingStatus: LiveData<CheckoutLoadingStatus> = _checkoutLoadingStatus
    internal var _loadingStatus: MutableLiveData<LoadingStatus> = MutableLiveData()
    var loadingStatus: LiveData<LoadingStatus> = _loadingStatus
    private var _rewards: MutableLiveData<ProductSelected> = MutableLiveData()
    var rewards: LiveData<ProductSelected> = _rewards
    /**
     * Mutable selection that addProducts and setProducts change in place and then post, so once a
     * post is delivered rewards.value refers to this same object.
     */
    var rewardDatas: ProductSelected = ProductSelected()
    /**
     * totalCount and totalPrice are only written by initial and caculateTotal, and are not updated
     * automatically when counts change.
     */
    var totalCount = 0
    var totalPrice = 0
    var currencyName = "$"  //根據貨幣設置
    /**
     * checkout uses this key to find the list to send, so a list must already be stored under it
     * in rewardDatas.products.
     */
    var currentExhibitors: String = ""

    class CheckoutLoadingStatus(
        var loadingStatus: Int = LOADING_PENDING,
        var commonResult: CommonResult? = null
    ) {
        /**
         * Status codes follow the same numbering as LoadingStatus, and PENDING is the constructor
         * default.
         */
        companion object {
            const val LOADING_PENDING = 0
            const val LOADING_LOADING = 1
            const val LOADING_FINISH_SUCCESS = 2
            const val LOADING_FINISH_FAIL = 3
            const val LOADING_NETWORKNOTCONNECT = 4
        }
    }

    class LoadingStatus(
        var loadingStatus: Int = LOADING_PENDING,
        var productListResult: ProductListResult? = null,
        var exhibitor: String? = null
    ) {
        companion object {
            const val LOADING_PENDING = 0
            const val LOADING_LOADING = 1
            const val LOADING_FINISH_SUCCESS = 2
            const val LOADING_FINISH_FAIL = 3
            const val LOADING_NETWORKNOTCONNECT = 4
        }
    }

    class ProductSelected(
        var products: LinkedHashMap<String, List<Products>> = LinkedHashMap(),
        var exhibitor: String? = null
    )

    /**
     * The loading status is reset on every call, but the selection and totals are reset only while
     * rewards holds no value, so an existing selection survives later calls.
     */
    fun initial() {
        _loadingStatus.postValue(LoadingStatus())
        if (rewards.value == null) {
            totalCount = 0
            totalPrice = 0
            rewardDatas = ProductSelected(LinkedHashMap(), "")
            _rewards.postValue(ProductSelected(LinkedHashMap(), ""))
        }
    }

    fun initialReward() {
        // Posting a fresh PENDING status keeps observers from acting again on the last checkout
        // result.
        _checkoutLoadingStatus.postValue(CheckoutLoadingStatus())
    }

    /**
     * position indexes the exhibitor's stored list, and an out-of-range index throws. If no list
     * is stored for that exhibitor, no count changes, but the exhibitor is still recorded and the
     * selection reposted.
     */
    fun addProducts(position: Int, exhibitor: String) {
        rewardDatas.exhibitor = exhibitor
        var selectItems = rewardDatas.products[exhibitor]
        selectItems?.let {
            it[position].currentPickedCount = it[position].currentPickedCount + 1
        }
        _rewards.postValue(rewardDatas)
    }

    /**
     * Returns the stored balance under the activity's sale currency, 0 when that balance entry is
     * absent, and -1 when no ticket info is stored at all.
     */
    val remainCurrency: Int get() {
        JoinEventSharePreference.getTicketInfo(getApplication())?.run {
            return this.info.currency?.get(this.activity.saleOfCurrency)?.toInt() ?: 0
        } ?: kotlin.run {
            return -1
        }
    }

    fun setProducts(datas: List<Products>, exhibitor: String) {
        // Replaces any earlier list for this exhibitor, so counts held on the old product objects
        // are no longer part of the selection.
        rewardDatas.products[exhibitor] = datas
        _rewards.postValue(rewardDatas)
    }

    /**
     * For example, costs of 50 and 20 picked 2 and 1 times give totalCount 3 and totalPrice 120.
     * When the exhibitor has no list, the previous totals are kept.
     */
    fun caculateTotal(exhibitor: String) {
        if (rewards.value!!.products == null) {
            totalCount = 0
            totalPrice = 0
            return
        }
        var outData = rewards.value!!.products[exhibitor]
        outData?.let { data ->
            totalCount = 0
            totalPrice = 0
            data.forEach {
                totalCount += it.currentPickedCount
                totalPrice += it.currentPickedCount * it.cost.toInt()
            }
        }

    }

    fun getProducts(functionkey: String, exhibitor: String) {
        CoroutineScope(Dispatchers.IO).launch {
            if (NetWorkUtils.isNetWorkAvailable(getApplication())) {
                // LOADING is delivered on the main thread before the request, the replies by
                // postValue from this IO thread; each status carries the exhibitor so observers
                // can match it to its request.
                withContext(Dispatchers.Main) { _loadingStatus.value = LoadingStatus(LoadingStatus.LOADING_LOADING, null, exhibitor) }
                JoinEventRepository(getApplication()).getProducts(
                    getApplication(),
                    ProductsRequest(functionkey, exhibitor),
                    {
                        _loadingStatus.postValue(LoadingStatus(LoadingStatus.LOADING_FINISH_SUCCESS, it, exhibitor))
                    },
                    {
                        _loadingStatus.postValue(LoadingStatus(LoadingStatus.LOADING_FINISH_FAIL, it, exhibitor))
                    }
                )
            } else {
                // With no network, the request is never made and only the NETWORKNOTCONNECT
                // status, tagged with the exhibitor, is posted.
                _loadingStatus.postValue(
                    LoadingStatus(
                        LoadingStatus.LOADING_NETWORKNOTCONNECT,
                        null,
                        exhibitor
                    )
                )
            }
        }
    }

    //結帳
    fun checkout() {
        CoroutineScope(Dispatchers.IO).launch {
            if (NetWorkUtils.isNetWorkAvailable(getApplication())) {
                withContext(Dispatchers.Main) { _checkoutLoadingStatus.value = CheckoutLoadingStatus(CheckoutLoadingStatus.LOADING_LOADING, null) }
                // Maps each product's aes value to its picked count as text, for example 2 becomes
                // "2", and products picked zero times are left out.
                val items: LinkedHashMap<String, String> = LinkedHashMap()
                val products = rewardDatas.products[currentExhibitors]!!
                products.forEach { product ->
                    if (product.currentPickedCount > 0) {
                        items[product.aes] = product.currentPickedCount.toString()
                    }
                }
                // The stored function key must exist, since a missing one makes the !! throw
                // before the request is sent.
                JoinEventRepository(getApplication()).checkout(
                    getApplication(),
                    CheckoutRequest(
                        JoinEventSharePreference.getCurrentFunctionKey(getApplication())!!,
                        currentExhibitors,
                        JoinEventSharePreference.getPlayer(getApplication()),
                        null,
                        items
                    ),
                    {
                        // On success and on failure alike, the CommonResult from the repository
                        // travels with the status.
                        _checkoutLoadingStatus.postValue(CheckoutLoadingStatus(CheckoutLoadingStatus.LOADING_FINISH_SUCCESS, it))
                    },
                    {
                        _checkoutLoadingStatus.postValue(CheckoutLoadingStatus(CheckoutLoadingStatus.LOADING_FINISH_FAIL, it))
                    }
                )
            } else {
                _checkoutLoadingStatus.postValue(
                    CheckoutLoadingStatus(
                        CheckoutLoadingStatus.LOADING_NETWORKNOTCONNECT,
                        null
                    )
                )
            }
        }
    }

}
