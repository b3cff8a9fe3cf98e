/*
 * Declares the driver backend for Retrofit, where every call goes to api.php and the route query
 * parameter picks the endpoint. Most routes have a default value, so callers usually pass only the
 * Authorization header and body, and pass them by name because route comes first.
 */
package com.dorlaria.driver

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface DriverApi {
    /**
     * systemStatus and login are the only calls sent without an Authorization header.
     */
    @GET("api.php")
    suspend fun systemStatus(@Query("route") route: String = "system/status"): SystemStatusResp

    @POST("api.php")
    suspend fun login(@Query("route") route: String = "auth/login", @Body body: LoginReq): LoginResp

    @POST("api.php")
    suspend fun logout(@Query("route") route: String = "auth/logout", @Header("Authorization") authorization: String): BasicResp

    @GET("api.php")
    suspend fun me(@Query("route") route: String = "driver/me", @Header("Authorization") authorization: String): DriverMeResp

    @GET("api.php")
    suspend fun deliveries(@Query("route") route: String = "driver/deliveries", @Header("Authorization") authorization: String): DeliveriesResp

    @POST("api.php")
    suspend fun driverStatus(@Query("route") route: String = "driver/status", @Header("Authorization") authorization: String, @Body body: DriverStatusReq): DriverStatusResp

    @POST("api.php")
    suspend fun location(@Query("route") route: String = "driver/location", @Header("Authorization") authorization: String, @Body body: LocationReq): LocationResp

    @POST("api.php")
    suspend fun heartbeat(@Query("route") route: String = "driver/heartbeat", @Header("Authorization") authorization: String): HeartbeatResp

    @GET("api.php")
    suspend fun openSettlement(@Query("route") route: String = "driver/settlements/open", @Header("Authorization") authorization: String): OpenSettlementResp

    /**
     * The limit defaults to 30 records and is sent as a second query parameter alongside route.
     */
    @GET("api.php")
    suspend fun settlementHistory(@Query("route") route: String = "driver/settlements/history", @Query("limit") limit: Int = 30, @Header("Authorization") authorization: String): SettlementHistoryResp

    @POST("api.php")
    suspend fun claimDelivery(
        @Query("route") route: String = "driver/deliveries/claim",
        @Header("Authorization") authorization: String,
        @Body body: ClaimDeliveryReq
    ): DeliveryActionResp

    /**
     * Unlike the other methods, route has no default here, so the caller chooses the action route;
     * no body is sent.
     */
    @POST("api.php")
    suspend fun deliveryAction(
        @Query("route") route: String,
        @Header("Authorization") authorization: String
    ): DeliveryActionResp
}
