/*
 * Declares the Retrofit service for the event backend. Each method maps to a POST or PUT path that
 * is resolved against the base address the Retrofit instance is built with. Most requests send a
 * form-encoded "call" field. The player precheck, doing and search endpoints put the token in the
 * form body, while the reward, staff and gate endpoints send it in the Authorization header.
 * Suspend methods return the parsed body inside a coroutine.
 */
package com.wellano.joinevent.network.api

import com.wellano.joinevent.network.response.CommonResponse
import com.wellano.joinevent.network.response.LoginCommonResponse

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface JoinEventApi{
    companion object {
        const val SERVER_ADDRESS_OFFICAL = "https://production.example/api/v1/open/"
        /**
         * Ends with the exhibitor query parameter and "=", so callers append the exhibitor value
         * directly to the string.
         */
        const val WEB_DETAIL_OFFICAL = "https://production.example/api/v1/open/staff/sales/records?exhibitor="

        const val SERVER_ADDRESS_DEV = "https://staging.example/api/v1/open/"
        const val WEB_DETAIL_DEV = "https://preview.example/api/v1/open/staff/sales/records?exhibitor="


        /**
         * The active pair is chosen here at compile time. Switching environments means repointing
         * both SERVER_ADDRESS and WEB_DETAIL, or the detail pages would come from another backend.
         */
        const val SERVER_ADDRESS = SERVER_ADDRESS_OFFICAL
        const val WEB_DETAIL  =WEB_DETAIL_OFFICAL
    }

    /**
     * Same path as loginCall, but the body is parsed into LoginCommonResponse rather than the
     * generic response.
     */
    @FormUrlEncoded
    @POST("staff/login")
    suspend fun login(@Field("call") call: String): LoginCommonResponse


    /**
     * Non-suspend variant: the returned Call does nothing until the caller runs execute or
     * enqueue.
     */
    @FormUrlEncoded
    @POST("staff/login")
    fun loginCall(@Field("call") call: String):Call<CommonResponse>

    /**
     * The token travels as a form field here, not as an Authorization header.
     */
    @FormUrlEncoded
    @POST("player/precheck")
    suspend fun precheck(@Field("token") token: String, @Field("call") call: String): CommonResponse

    @FormUrlEncoded
    @POST("player/doing")
    suspend fun playerDoing(@Field("token") token: String,@Field("call") call: String): CommonResponse


    @FormUrlEncoded
    @POST("player/search")
    suspend fun playerSearch(@Field("token") token: String,  @Field("call") call: String): CommonResponse

    /**
     * Overload without a token: Kotlin picks it when only one argument is passed, so no token
     * field is sent.
     */
    @FormUrlEncoded
    @POST("player/search")
    suspend fun playerSearch(@Field("call") call: String): CommonResponse

    /**
     * 兌獎號碼查詢
     */
    @FormUrlEncoded
    @POST("player/reward")
    suspend fun playerRewardNumber(@Header("Authorization") token: String, @Field("call") call: String): CommonResponse


    /**
     * 兌獎清單
     */
    @FormUrlEncoded
    @POST("player/reward/list")
    suspend fun playerRewardeList(@Header("Authorization") token: String, @Field("call") call: String): CommonResponse


    /**
     * 消費記錄清單
     */
    @POST("staff/sales/history/list")
    suspend fun playerHistoryList(@Header("Authorization") token: String): CommonResponse

    /**
     * 查詢消費記錄
     */
    @POST("staff/sales/history/{number}")
    suspend fun playerHistoryNumber(@Header("Authorization") token: String, @Path(encoded = true, value = "number") number: String): CommonResponse


    /**
     * 得獎人管理條碼
     */
    @FormUrlEncoded
    @PUT("staff/player/reward/{number}")
    suspend fun rewardManage(@Header("Authorization") token: String, @Path(encoded = true, value = "number") number: String, @Field("call") call: String): CommonResponse


    /**
     * 查看商品
     */
    @FormUrlEncoded
    @POST("staff/sales/products")
    suspend fun getProducts(@Header("Authorization") token: String, @Field("call") call: String): CommonResponse

    /**
     * 點數結算
     */
    @FormUrlEncoded
    @POST("staff/sales/checkout")
    suspend fun checkout(@Header("Authorization") token: String, @Field("call") call: String): CommonResponse

    /**
     * 點數取消
     */
    @FormUrlEncoded
    @POST("staff/sales/cancel")
    suspend fun cancel(@Header("Authorization") token: String, @Field("call") call: String): CommonResponse


    /**
     * 退款
     */
    @FormUrlEncoded
    @POST("staff/sales/refund")
    suspend fun refund(@Header("Authorization") token: String, @Field("call") call: String): CommonResponse



    /**
     * 入場閘門管理
     */
    @FormUrlEncoded
    @POST("staff/player/gate")
    suspend fun gateManage(@Header("Authorization") token: String, @Field("call") call: String): CommonResponse



}
