/*
 * Heartbeat reply shaped like DriverStatusResp; server_time stays an unparsed string here.
 */
package com.dorlaria.driver

import com.google.gson.annotations.SerializedName

data class HeartbeatResp(
  val success: Boolean,
  val status: String? = null,
  @SerializedName("server_time") val serverTime: String? = null,
  val error: String? = null,
)
