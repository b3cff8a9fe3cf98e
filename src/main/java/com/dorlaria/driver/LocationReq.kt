/*
 * Location sample for the server: only latitude and longitude are required, and the last two
 * fields use snake_case JSON keys.
 */
package com.dorlaria.driver

import com.google.gson.annotations.SerializedName

data class LocationReq(
  val latitude: Double,
  val longitude: Double,
  val accuracy: Float? = null,
  val speed: Float? = null,
  val heading: Float? = null,
  val battery: Int? = null,
  @SerializedName("captured_at") val capturedAt: Long? = null,
  @SerializedName("client_event_id") val clientEventId: String? = null,
)
