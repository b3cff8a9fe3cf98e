package com.dorlaria.driver

import com.google.gson.annotations.SerializedName

/**
 * Response of the system status request.
 */
data class SystemStatusResp(
    val success: Boolean,
    val system: String? = null,
    @SerializedName("api_version")
    val apiVersion: String? = null,
    val status: String? = null,
    @SerializedName("server_time")
    val serverTime: String? = null,
    val capabilities: List<String>? = null,
    val error: String? = null
)
