/*
 * Carries login credentials plus optional device details, serialized by Gson under snake_case
 * keys; Gson omits the device fields left null unless configured to serialize nulls.
 */
package com.dorlaria.driver

import com.google.gson.annotations.SerializedName

data class LoginReq(
    val email: String,
    val password: String,
    @SerializedName("device_uuid") val deviceUuid: String? = null,
    @SerializedName("device_name") val deviceName: String? = null,
    @SerializedName("android_version") val androidVersion: String? = null,
    @SerializedName("app_version") val appVersion: String? = null
)
