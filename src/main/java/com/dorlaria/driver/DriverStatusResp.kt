/*
 * Status-change reply; status, serverTime and error are null when their JSON keys are absent.
 */
package com.dorlaria.driver

import com.google.gson.annotations.SerializedName

data class DriverStatusResp(
  val success: Boolean,
  val status: String? = null,
  @SerializedName("server_time") val serverTime: String? = null,
  val error: String? = null,
)
