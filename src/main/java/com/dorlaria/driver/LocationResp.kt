/*
 * Holds the server's reply to a location upload, decoded by Gson; SerializedName maps the
 * snake_case JSON keys onto the camelCase properties.
 */
package com.dorlaria.driver

import com.google.gson.annotations.SerializedName

data class LocationResp(
    val success: Boolean,
    @SerializedName("received_at") val receivedAt: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    @SerializedName("stored_history") val storedHistory: Boolean? = null,
    @SerializedName("stored_telemetry") val storedTelemetry: Boolean? = null,
    val error: String? = null
)
