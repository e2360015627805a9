/*
 * Wraps a remote event server's endpoints as suspend functions that report their outcome through
 * `success` and `fail` callbacks instead of return values. Construction reads the server URL from
 * shared preferences once and builds a shared Retrofit instance. Each call then serializes its
 * request object, attaches a token read from shared preferences where the endpoint takes one, and
 * hands the decrypted `result` text to Gson. Login and the token-free `playerSearch` overload
 * decrypt with `deCryption`, while the token-bearing calls use `deCryptionCurrentLogin` with a
 * Context. Apart from `playerPrecheck`, network, null and parse errors are thrown to the caller
 * rather than routed to `fail`.
 */
package com.wellano.joinevent.network.api

import android.content.Context

import com.google.gson.Gson
import com.wellano.joinevent.data.storage.sharepreference.JoinEventSharePreference
import com.wellano.joinevent.encryption.JoinEventEnCryption
import com.wellano.joinevent.ext.printLogError
import com.wellano.joinevent.network.request.CheckoutRequest
import com.wellano.joinevent.network.request.GateRequest
import com.wellano.joinevent.network.request.LoginRequest
import com.wellano.joinevent.network.request.PlayerDoingRequest
import com.wellano.joinevent.network.request.PlayerPrecheckRequest
import com.wellano.joinevent.network.request.PlayerSearchRequest
import com.wellano.joinevent.network.request.ProductsRequest
import com.wellano.joinevent.network.request.RewardBookingRequest
import com.wellano.joinevent.network.request.RewardListRequest
import com.wellano.joinevent.network.request.RewardRequest
import com.wellano.joinevent.network.request.SearchKeywordRequest
import com.wellano.joinevent.network.response.CommonResult
import com.wellano.joinevent.network.response.LoginResult
import com.wellano.joinevent.network.response.PlayerPreCheckResponse
import com.wellano.joinevent.network.response.PlayerRewardBookingResult
import com.wellano.joinevent.network.response.PlayerRewardListResult
import com.wellano.joinevent.network.response.PlayerSearchResult
import com.wellano.joinevent.network.response.ProductListResult
import com.wellano.joinevent.network.response.SearchResult

import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException

import okhttp3.Interceptor
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Each instance builds one Retrofit client on the server URL setting. Every call below follows the same pattern: create the
 * JoinEventApi proxy, send the request JSON, decrypt the `result` string, parse it with Gson, then
 * call `success` only when `success == 1`.
 */
class JoinEventRepository(context: Context) {
    /**
     * Public and built once in `init`; every method calls `create` on it for a fresh
     * `JoinEventApi` proxy, so they all share one OkHttp client, base URL and converter.
     */
    val retrofit: Retrofit

    /**
     * The `!!` on the stored server URL means construction throws before any request can be made
     * if no URL has been saved.
     */
    init {
        // Retrofit resolves endpoint paths against the stored server URL, so it must keep its
        // trailing slash or the last path segment is dropped.
        val retrofitBuilder = Retrofit.Builder()
            .baseUrl(JoinEventSharePreference.getServerURL(context)!!)
            .addConverterFactory(GsonConverterFactory.create())

        // The interceptor passes each request on unchanged, so the only effect of this client is
        // the 20-second connect and read limits; a stalled server surfaces as a timeout exception
        // from the API call.
        val okHttpClient = OkHttpClient.Builder()
            .addInterceptor(Interceptor { chain -> chain.proceed(chain.request()) })
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()

        // The client must be attached before `build()` so that every proxy created later uses
        // these timeouts.
        retrofit = retrofitBuilder
            .client(okHttpClient)
            .build()
    }

    /**
     * Needs no stored token: account, password and activity code go in the request body, and the
     * reply is decrypted with `deCryption`, which takes no Context.
     */
    suspend fun login(
        account: String,
        passwd: String,
        activityCode: String,
        success: (LoginResult) -> Unit,
        fail: (LoginResult) -> Unit
    ) {
        val mJoinEventApi = retrofit.create(JoinEventApi::class.java)
        val request = LoginRequest(
            account,
            passwd,
            activityCode
        ).toJson()
        // A network error or HTTP failure thrown here propagates out of `login`; neither callback
        // is called.
        val loginResult = mJoinEventApi.login(request)
        printLogError(
            "login_result",
            JoinEventEnCryption().deCryption(loginResult.result!!)
        )
        // The result is decrypted a second time here after logging; the `!!` throws if the server
        // sent no `result` field.
        val resultObj =  Gson().fromJson(JoinEventEnCryption().deCryption(loginResult.result!!), LoginResult::class.java)
        // Any `success` value other than 1, for example 0, goes to `fail` with the parsed object,
        // so `fail` still sees the server's own fields.
        if (resultObj.success == 1) {
            success(resultObj)
        } else {
            fail(resultObj)
        }
    }

    suspend fun playerPrecheck(
        context: Context,
        playerPrecheckRequest: PlayerPrecheckRequest,
        success: (PlayerPreCheckResponse) -> Unit,
        fail: (PlayerPreCheckResponse) -> Unit
    ) {
       // Unlike the other calls, this one catches every exception but cancellation. A network
       // error, a null token or result, or a decryption or parse error all reach `fail` as the
       // placeholder response below, never as a thrown exception.
       try {
           val mJoinEventApi = retrofit.create(JoinEventApi::class.java)
           // The token is sent raw, without the `Bearer ` prefix used by the gate, checkout,
           // reward and product calls; with no stored token the default empty string is sent
           // rather than failing locally.
           val token = JoinEventSharePreference.getString(
               context,
               JoinEventSharePreference.Key.getKEY_TOKEN(),
               ""
           )!!
           val request = playerPrecheckRequest.toJson(context)
           val playerPrecheckResult = mJoinEventApi.precheck(token, request)
           // Logs the encrypted text first and the decrypted text next, so both forms appear in
           // the log for one response.
           printLogError("playerPrecheck", playerPrecheckResult.result!!)
           printLogError(
               "playerPrecheck_result",
               JoinEventEnCryption().deCryptionCurrentLogin(context, playerPrecheckResult.result!!)
           )
           val resultObj =
               Gson().fromJson(
                   JoinEventEnCryption().deCryptionCurrentLogin(
                       context,
                       playerPrecheckResult.result!!
                   ), PlayerPreCheckResponse::class.java
               )
           if (resultObj.success == 1) {
               success(resultObj)
           } else {
               fail(resultObj)
           }
       }catch (ex:Exception){
           // Cancellation is rethrown so that cancelling the calling coroutine still stops it,
           // instead of being turned into a `fail` callback.
           if (ex is CancellationException) throw ex
           // The placeholder carries empty maps, two fixed message strings and `success` 0, so
           // callers can handle a local error the same way as a server refusal.
           fail(
               PlayerPreCheckResponse(
                   LinkedHashMap(),
                   "查詢失敗",
                   "查無資料",
                   LinkedHashMap(),
                   0
               )
           )
       }
    }

    /**
     * This overload is chosen for a `PlayerSearchRequest`: it sends no token, serializes with the
     * Context-free `toJson()` and decrypts with `deCryption`, unlike the `SearchKeywordRequest`
     * overload below.
     */
    suspend fun playerSearch(
        context: Context,
        playerSearchRequest: PlayerSearchRequest,
        success: (PlayerSearchResult) -> Unit,
        fail: (PlayerSearchResult) -> Unit
    ) {
        val mJoinEventApi = retrofit.create(JoinEventApi::class.java)
        val request = playerSearchRequest.toJson()
        val playerSearchResultJson = mJoinEventApi.playerSearch(request)
        val resultObj =
            Gson().fromJson(
                JoinEventEnCryption().deCryption(playerSearchResultJson.result!!),
                PlayerSearchResult::class.java
            )
        if (resultObj.success == 1) {
            success(resultObj)
        } else {
            fail(resultObj)
        }
    }

    /**
     * Chosen for a `SearchKeywordRequest`; it calls the two-argument `playerSearch` on the API
     * with the raw token and parses into `SearchResult` rather than `PlayerSearchResult`.
     */
    suspend fun playerSearch(
        context: Context,
        searchKeywordRequest: SearchKeywordRequest,
        success: (SearchResult) -> Unit,
        fail: (SearchResult) -> Unit
    ) {
        val mJoinEventApi = retrofit.create(JoinEventApi::class.java)
        val token = JoinEventSharePreference.getString(
            context,
            JoinEventSharePreference.Key.getKEY_TOKEN(),
            ""
        )!!
        val request = searchKeywordRequest.toJson(context)
        val playerSearchResultJson = mJoinEventApi.playerSearch(token, request)
        printLogError("playerSearch_result", playerSearchResultJson.result)
        printLogError("playerSearch_result",JoinEventEnCryption().deCryptionCurrentLogin(context, playerSearchResultJson.result!!))
        // The same ciphertext is decrypted again for parsing; the earlier log lines do not keep
        // the plain text.
        val resultObj = Gson().fromJson(JoinEventEnCryption().deCryptionCurrentLogin(context, playerSearchResultJson.result!!), SearchResult::class.java)
        if (resultObj.success == 1) {
            success(resultObj)
        } else {
            fail(resultObj)
        }
    }

    /**
     * Replies share the `PlayerPreCheckResponse` shape with `playerPrecheck`, but exceptions here
     * are not caught, so network or parse errors reach the caller instead of `fail`.
     */
    suspend fun playerDoing(
        context: Context,
        playerDoingRequest: PlayerDoingRequest,
        success: (PlayerPreCheckResponse) -> Unit,
        fail: (PlayerPreCheckResponse) -> Unit
    ) {
        val mJoinEventApi = retrofit.create(JoinEventApi::class.java)
        val token = JoinEventSharePreference.getString(
            context,
            JoinEventSharePreference.Key.getKEY_TOKEN(),
            ""
        )!!
        // Like the other token-bearing calls, the request JSON is built with the Context.
        val request = playerDoingRequest.toJson(context)
        val playerDoingResultJson = mJoinEventApi.playerDoing(token, request)
        printLogError(
            "playerDoing_result",
            JoinEventEnCryption().deCryptionCurrentLogin(context, playerDoingResultJson.result!!)
        )
        val resultObj =
            Gson().fromJson(
                JoinEventEnCryption().deCryptionCurrentLogin(
                    context,
                    playerDoingResultJson.result!!
                ), PlayerPreCheckResponse::class.java
            )
        if (resultObj.success == 1) {
            success(resultObj)
        } else {
            fail(resultObj)
        }
    }

    suspend fun gateMnage(
        context: Context,
        gateRequest: GateRequest,
        success: (CommonResult) -> Unit,
        fail: (CommonResult) -> Unit
    ) {
        val mJoinEventApi = retrofit.create(JoinEventApi::class.java)
        // Builds an `Authorization`-style value; a stored token `abc` becomes `Bearer abc`, and
        // with no stored token the value is just `Bearer ` with nothing after it.
        val token = "Bearer "+JoinEventSharePreference.getString(
            context,
            JoinEventSharePreference.Key.getKEY_TOKEN(),
            ""
        )!!
        val request = gateRequest.toJson(context)
        val gateManageJson = mJoinEventApi.gateManage(token, request)
        printLogError(
            "gateManage",
            JoinEventEnCryption().deCryptionCurrentLogin(context, gateManageJson.result!!)
        )
        // Parsed into the generic `CommonResult`, as are checkout and reward execution, so only
        // `success` decides which callback runs.
        val resultObj =
            Gson().fromJson(
                JoinEventEnCryption().deCryptionCurrentLogin(context, gateManageJson.result!!),
                CommonResult::class.java
            )
        if (resultObj.success == 1) {
            success(resultObj)
        } else {
            fail(resultObj)
        }
    }

    suspend fun checkout(
        context: Context,
        checkoutRequest: CheckoutRequest,
        success: (CommonResult) -> Unit,
        fail: (CommonResult) -> Unit
    ) {
        val mJoinEventApi = retrofit.create(JoinEventApi::class.java)
        // Same `Bearer ` token construction as `gateMnage`.
        val token = "Bearer "+JoinEventSharePreference.getString(
            context,
            JoinEventSharePreference.Key.getKEY_TOKEN(),
            ""
        )!!
        val request = checkoutRequest.toJson(context)
        val checkoutJson = mJoinEventApi.checkout(token, request)
        // Logs under the tag `gateManage`.
        printLogError(
            "gateManage",
            JoinEventEnCryption().deCryptionCurrentLogin(context, checkoutJson.result!!)
        )
        val resultObj =
            Gson().fromJson(
                JoinEventEnCryption().deCryptionCurrentLogin(context, checkoutJson.result!!),
                CommonResult::class.java
            )
        if (resultObj.success == 1) {
            success(resultObj)
        } else {
            fail(resultObj)
        }
    }

    /**
     * `number` is passed to `rewardManage` as its own argument next to the token and body, not
     * inside the request JSON.
     */
    suspend fun rewardExcute(
        context: Context,
        number: String,
        rewardRequest: RewardRequest,
        success: (CommonResult) -> Unit,
        fail: (CommonResult) -> Unit
    ) {
        val mJoinEventApi = retrofit.create(JoinEventApi::class.java)
        val token = "Bearer "+JoinEventSharePreference.getString(
            context,
            JoinEventSharePreference.Key.getKEY_TOKEN(),
            ""
        )!!
        val request = rewardRequest.toJson(context)
        // Token, number and body are passed to the API in that order.
        val rewardExcuteJson = mJoinEventApi.rewardManage(
            token,
            number,
            request
        )
        printLogError(
            "rewardExcute", JoinEventEnCryption().deCryptionCurrentLogin(
                context,
                rewardExcuteJson.result!!
            )
        )
        val resultObj =
            Gson().fromJson(
                JoinEventEnCryption().deCryptionCurrentLogin(
                    context,
                    rewardExcuteJson.result!!
                ),
                CommonResult::class.java
            )
        if (resultObj.success == 1) {
            success(resultObj)
        } else {
            fail(resultObj)
        }
    }

    suspend fun getProducts(
        context: Context,
        productsRequest: ProductsRequest,
        success: (ProductListResult) -> Unit,
        fail: (ProductListResult) -> Unit
    ) {
        val mJoinEventApi = retrofit.create(JoinEventApi::class.java)
        // Same `Bearer ` token construction as the gate and checkout calls.
        val token = "Bearer "+JoinEventSharePreference.getString(
            context,
            JoinEventSharePreference.Key.getKEY_TOKEN(),
            ""
        )!!
        val request = productsRequest.toJson(context)
        val getProductsJson = mJoinEventApi.getProducts(
            token,
            request
        )
        // The result is decrypted three times in this method: once for each of the two log lines
        // and once for parsing.
        printLogError(
            "getProductsResult", JoinEventEnCryption().deCryptionCurrentLogin(
                context,
                getProductsJson.result!!
            )
        )
        printLogError(
            "getProducts", JoinEventEnCryption().deCryptionCurrentLogin(
                context,
                getProductsJson.result!!
            )
        )
        val resultObj =
            Gson().fromJson(
                JoinEventEnCryption().deCryptionCurrentLogin(
                    context,
                    getProductsJson.result!!
                ),
                ProductListResult::class.java
            )
        if (resultObj.success == 1) {
            success(resultObj)
        } else {
            fail(resultObj)
        }
    }

    /**
     * Takes its token from the stored ticket info rather than the token key used by the other
     * calls; the `!!` throws before any request if no ticket info has been saved.
     */
    suspend fun getRewardList(
        context: Context,
        rewardListRequest: RewardListRequest,
        success: (PlayerRewardListResult) -> Unit,
        fail: (PlayerRewardListResult) -> Unit
    ) {
        val mJoinEventApi = retrofit.create(JoinEventApi::class.java)
        val token = "Bearer "+JoinEventSharePreference.getTicketInfo(context)!!.token
        val request = rewardListRequest.toJson(context)
        // Sends the ticket-based `Bearer` token to the `playerRewardeList` endpoint.
        val playerRewardListJson = mJoinEventApi.playerRewardeList(token, request)
        // Logs the raw encrypted `result` before it is checked for null.
        printLogError(
            "playerRewardListResult", playerRewardListJson.result
        )
        printLogError(
            "playerRewardListResult",  JoinEventEnCryption().deCryptionCurrentLogin(
                context,
                playerRewardListJson.result!!
            )
        )
        // Parsed into `PlayerRewardListResult`; `success == 1` picks the callback as in the other
        // methods.
        val resultObj =
            Gson().fromJson(
                JoinEventEnCryption().deCryptionCurrentLogin(
                    context,
                    playerRewardListJson.result!!
                ),
                PlayerRewardListResult::class.java
            )
        if (resultObj.success == 1) {
            success(resultObj)
        } else {
            fail(resultObj)
        }
    }

    /**
     * Uses the same ticket-info token source as `getRewardList`, so it also throws when no ticket
     * info is stored.
     */
    suspend fun getRewardBooking(
        context: Context,
        rewardBookingRequest: RewardBookingRequest,
        success: (PlayerRewardBookingResult) -> Unit,
        fail: (PlayerRewardBookingResult) -> Unit
    ) {
        val mJoinEventApi = retrofit.create(JoinEventApi::class.java)
        val token =
            "Bearer "+ JoinEventSharePreference.getTicketInfo(context)!!.token
        val request = rewardBookingRequest.toJson(context)
        // The booking request goes to the `playerRewardNumber` endpoint.
        val playerRewardBookingJson = mJoinEventApi.playerRewardNumber(
            token, request
        )
        printLogError(
            "RewardBookingResult", playerRewardBookingJson.result
        )
        printLogError(
            "RewardBookingResult",  JoinEventEnCryption().deCryptionCurrentLogin(
                context,
                playerRewardBookingJson.result!!
            )
        )
        // Decrypted again for parsing, the second decryption of this response after the log line
        // above.
        val resultObj =
            Gson().fromJson(
                JoinEventEnCryption().deCryptionCurrentLogin(
                    context,
                    playerRewardBookingJson.result!!
                ),
                PlayerRewardBookingResult::class.java
            )
        if (resultObj.success == 1) {
            success(resultObj)
        } else {
            fail(resultObj)
        }
    }
}
