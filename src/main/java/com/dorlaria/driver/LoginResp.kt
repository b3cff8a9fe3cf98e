/*
 * Holds the login reply decoded by Gson; every field but success is nullable, so callers must
 * handle an absent token, driver or error.
 */
package com.dorlaria.driver

import com.google.gson.annotations.SerializedName

data class LoginResp(
    val success: Boolean,
    @SerializedName("access_token") val accessToken: String? = null,
    @SerializedName("token_type") val tokenType: String? = null,
    @SerializedName("expires_in_days") val expiresInDays: Int? = null,
    val driver: DriverInfo? = null,
    val error: String? = null
)
